package com.rd.ui;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The nine-patch chunk that a compiled .9.png carries (Bitmap.getNinePatchChunk()): its content
 * padding. The chunk is in the platform's byte order: a flag, the x, y and colour counts, two
 * offsets, then padding left, right, top and bottom.
 */
public class NinePatchChunk {

    public final Rect padRect = new Rect();

    public static NinePatchChunk parse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        NinePatchChunk chunk = new NinePatchChunk();
        buffer.position(12);
        chunk.padRect.left = buffer.getInt();
        chunk.padRect.right = buffer.getInt();
        chunk.padRect.top = buffer.getInt();
        chunk.padRect.bottom = buffer.getInt();
        return chunk;
    }
}
