// Stand-in for Brigadier: only the members this project calls.
package com.mojang.brigadier.exceptions;

/** Marks the kind of a command error; each exception type creates its own exceptions. */
public interface CommandExceptionType {
}
