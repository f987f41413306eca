package com.zendelix.sdk.api.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities for handling different input and output streams
 */
public class StreamUtils {

    /**
     * The default buffer size to use.
     */
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    /**
     * Copy the content of the input stream into the output stream, using a temporary
     * byte array buffer whose size is defined by {@link #IO_BUFFER_SIZE}.
     *
     * @param in The input stream to copy from.
     * @param out The output stream to copy to.
     * @return The number of bytes copied
     * @throws IOException If any error occurs during the copy.
     */
    public static long copyStream(final InputStream in,
                                  final OutputStream out) throws IOException {

        // Returns 0 without reading when either stream is null; the buffer is allocated first
        // either way.
        long size = 0L;
        byte[] buffer = new byte[IO_BUFFER_SIZE];

        if (null == in || null == out) {
            return size;
        }

        int read;
        // Neither stream is closed here; the caller owns both.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            size += read;
        }

        return size;
    }

    /**
     * Clone the content of the given input stream into an in-memory stream and returns it.
     *
     * @param in The input stream to clone.
     * @return The cloned stream
     * @throws IOException If any error occurs during the clone.
     */
    public static InputStream cloneStream(final InputStream in) throws IOException {

        // Clone the stream and read the bytes
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Reads the source fully into memory, so very large streams cost their full size on the
        // heap; the source stream is not closed.
        StreamUtils.copyStream(in, byteArrayOutputStream);
        byteArrayOutputStream.flush();
        byte[] bytes = byteArrayOutputStream.toByteArray();

        // Closing a byte array stream has no effect on the bytes already taken, so this order is
        // harmless.
        byteArrayOutputStream.close();

        return new ByteArrayInputStream(bytes);
    }

    /**
     * Get an {@link InputStream} from an Uri
     *
     * @param context The context
     * @param uri The Uri to read and get the InputStream from
     * @return The input stream
     */
    public static InputStream getStreamFromUri(final Context context,
                                               final Uri uri) {

        // Returns null when the resolver cannot open the Uri, so callers must check for null.
        try {

            return context.getContentResolver()
                          .openInputStream(uri);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Get bytes from an Uri
     *
     * @param context The context
     * @param uri The Uri to read and get the byte array from
     * @return The byte array
     */
    public static byte[] getBytesFromUri(final Context context,
                                         final Uri uri) {

        try {

            // A null stream from a failed open passes through and yields null bytes.
            InputStream inputStream = getStreamFromUri(context, uri);
            try {
                return getBytesFromStream(inputStream);
            } finally {
                if (null != inputStream) {
                    inputStream.close();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Get bytes from an InputStream
     *
     * @param inputStream The InputStream to read and get the byte array from
     * @return The byte array
     */
    public static byte[] getBytesFromStream(final InputStream inputStream) throws IOException {

        // Null input gives null, not an empty array.
        if (null == inputStream) {
            return null;
        }

        // Read the stream into a byte array
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[IO_BUFFER_SIZE];

        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, read);
        }

        // Unlike copyStream, this closes the input stream, but only on success; an IOException
        // while reading leaves it open.
        inputStream.close();

        byteArrayOutputStream.flush();

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Replaces the target file with the stream content and closes the input stream; a null target
     * returns without touching the stream.
     */
    public static void writeStreamToFile(final InputStream inputStream,
                                         final File targetFile) throws IOException {

        if (null == targetFile) {
            return;
        }

        // Ensure that the parent directory exists
        //noinspection ConstantConditions
        targetFile.getParentFile()
                  .mkdirs();

        // Only delete the file when it exists
        if (targetFile.exists()) {
            // The delete result is ignored; FileOutputStream truncates an existing file anyway.
            targetFile.delete();
        }

        // Write the data to the file
        FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
        // A null input stream writes an empty file, and the final close of it below then throws a
        // NullPointerException.
        try {
            copyStream(inputStream, fileOutputStream);
            fileOutputStream.flush();
        } finally {
            try {
                fileOutputStream.close();
            } finally {
                inputStream.close();
            }
        }
    }

    /**
     * Encodes as JPEG at quality 100, so any alpha channel is lost. When recycle is true the
     * bitmap must not be used afterwards.
     */
    public static InputStream bitmapAsInputStream(final Bitmap bitmap, final boolean recycle) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        if (recycle) {
            bitmap.recycle();
        }

        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    }

    /**
     * Same JPEG encoding as bitmapAsInputStream; the DEFAULT flag inserts line breaks into the
     * Base64 text.
     */
    public static String bitmapAsBase64(final Bitmap bitmap, final boolean recycle) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        if (recycle) {
            bitmap.recycle();
        }

        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

}
