/*
 * Holds a media item's name, type, image link, stream ID and extension.
 */
package com.pelrenor.iptv;

public class GenericMedia
{
    private String containerExtension;
    private String name, type, imageLink;
    private int streamId;
}
