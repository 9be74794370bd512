/*
 * A plain holder of tag strings; any field left unset stays null.
 */
package com.ixlerel.dev14664.app721056;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
