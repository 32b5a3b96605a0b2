// Stand-in for Brigadier: only the members this project calls.
package com.mojang.brigadier;

/** Text of an error or tooltip; chat components implement it. */
public interface Message {
    String getString();
}
