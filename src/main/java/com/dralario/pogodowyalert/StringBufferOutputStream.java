package com.dralario.pogodowyalert;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OUTPUT STREAM THAT COLLECTS WRITTEN BYTES AS CHARACTERS IN A STRING BUFFER.
 */
public class StringBufferOutputStream extends OutputStream
{
    private StringBuffer textBuffer = new StringBuffer();

    @Override
    public void write(int b) throws IOException
    {
        // Each byte becomes its own char, so a multi-byte UTF-8 character such as 0xC3 0xB3 turns
        // into two chars.
        textBuffer.append((char) b);
    }

    @Override
    public String toString()
    {
        return textBuffer.toString();
    }
    public void clear()
    {
        // Empties the buffer so the same stream can be reused.
        textBuffer.delete(0, textBuffer.length());
    }
}
