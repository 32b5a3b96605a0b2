// Stand-in for Brigadier: only the members this project calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(0, 0, List.of());

    private final int start;
    private final int end;
    private final List<Suggestion> suggestions;

    public Suggestions(int start, int end, List<Suggestion> suggestions) {
        this.start = start;
        this.end = end;
        this.suggestions = suggestions;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** Joins the suggestions of several nodes: each text once, sorted ignoring case. */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        List<Suggestion> all = new ArrayList<>();
        for (Suggestions suggestions : input) {
            all.addAll(suggestions.getList());
        }
        return create(command, all);
    }

    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) {
            return EMPTY;
        }
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        // Unlike Brigadier, which widens each suggestion to the shared start-to-end range before
        // dropping duplicates, this stub keeps each suggestion's own range and keeps only the
        // first suggestion for each text.
        Map<String, Suggestion> unique = new LinkedHashMap<>();
        for (Suggestion suggestion : suggestions) {
            start = Math.min(start, suggestion.getStart());
            end = Math.max(end, suggestion.getEnd());
            unique.putIfAbsent(suggestion.getText(), suggestion);
        }
        List<Suggestion> sorted = new ArrayList<>(unique.values());
        sorted.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(start, end, List.copyOf(sorted));
    }
}
