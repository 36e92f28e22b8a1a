/*
 * Turns an object graph into bytes with standard Java serialization and back; every object reached
 * must be Serializable or writeObject throws.
 */
package com.selsatec.lang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java序列化
 */
public class Serialize {

	public static byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
			output.writeObject(object);
		}
		// The stream is closed before the bytes are taken, so its buffered block data is flushed
		// into them.
		return bytes.toByteArray();
	}

	public static Object unserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return input.readObject();
		}
	}
}
