/*
 * Deep-copies a Serializable object by writing it to an in-memory byte array and reading it back.
 * When reading, classes are looked up first through the current thread's context class loader,
 * with the stream's default lookup as the fallback. Streams are closed in finally blocks, and
 * errors raised while closing are ignored.
 */
package beldetia.reaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

class SerializationUtils {

	public static Object clone(final Serializable object) throws IOException, ClassNotFoundException {
		// A null input returns null without serializing anything; other failures propagate as
		// IOException or ClassNotFoundException.
		return object == null ? null : deserialize(serialize(object));
	}
	

	private static byte[] serialize(final Serializable o) throws IOException {
		ObjectOutputStream oos = null;
		try {
			// 512 is only the starting capacity; the buffer grows as the object graph needs.
			final ByteArrayOutputStream os = new ByteArrayOutputStream(512);
			oos = new ObjectOutputStream(os);
			oos.writeObject(o);
			return os.toByteArray();
		} finally {
			close(oos);
		}
	}

		
	private static Object deserialize(final byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream is = null;
		try {
			is = new ObjectInputStreamExt(new ByteArrayInputStream(data));
			return is.readObject();
		} finally {
			close(is);
		}
	}
	

	// Uses the context class loader instead of the default in order to be able to deserialize
	// the object even if in a different class loader.
	private static class ObjectInputStreamExt extends ObjectInputStream {
		
		public ObjectInputStreamExt(final InputStream in) throws IOException {
			super(in);
		}
		
		@Override
		protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// If the context loader is absent or cannot find the class, the ClassNotFoundException
			// is swallowed and the default resolution is tried instead.
			if (Thread.currentThread().getContextClassLoader() != null) {
				try {
					return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
				} catch (ClassNotFoundException e) {}
			}
			return super.resolveClass(desc);
		}
	}
	
	/**
	 * Swallowing the IOException keeps a close failure from replacing the returned value or an
	 * exception already thrown in the try block.
	 */
	private static void close(final Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {}
	}


}
