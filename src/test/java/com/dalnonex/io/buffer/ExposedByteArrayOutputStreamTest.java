package com.dalnonex.io.buffer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The buffer the programs read their text files through: readFrom grows it from any initial size,
 * zero included.
 */
public class ExposedByteArrayOutputStreamTest {

	@Test(timeout = 10000)
	public void readFromGrowsAZeroSizedBuffer() throws Exception {
		byte[] text = "one, two, three".getBytes(StandardCharsets.UTF_8);
		ExposedByteArrayOutputStream buffer = new ExposedByteArrayOutputStream(0);
		assertEquals(text.length, buffer.readFrom(new ByteArrayInputStream(text)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		buffer.writeTo(out);
		assertEquals("one, two, three", out.toString("UTF-8"));
	}
}
