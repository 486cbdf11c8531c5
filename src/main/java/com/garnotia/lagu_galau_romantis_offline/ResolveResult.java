package com.garnotia.lagu_galau_romantis_offline;

/**
 * Where a song plays from: its cached file, or its URL.
 */
public class ResolveResult {
    public final String location;

    public ResolveResult(String location) {
        this.location = location;
    }
}
