/*
 * Holds three public, mutable tag strings for one media file, set together by the constructor.
 */
package com.valrolin.media;

/**
 * The title, album and artist tags of a media file.
 */
public class MediaTag {
    public String title, album, artist;

    public MediaTag(String title, String album, String artist) {
        this.title = title;
        this.album = album;
        this.artist = artist;
    }
}
