/*
 * Converts objects to and from Kryo byte arrays and JMS BytesMessages through one static Kryo
 * instance shared by all callers. The static block configures it once: error-only logging,
 * construction without constructors when needed, and custom serializers for UUIDs,
 * BPConcurrentHashMap, stack traces, throwables, map-backed sets and unmodifiable collections.
 * Every read and write locks that instance, so concurrent callers take turns.
 */
package com.evleren.panel.lib.communication.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.minlog.Log;
import de.javakaffee.kryoserializers.UnmodifiableCollectionsSerializer;
import org.objenesis.strategy.StdInstantiatorStrategy;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KryoSerializer {

    private static Kryo kryo = new Kryo();
    private static Logger logger = LoggerFactory.getLogger(KryoSerializer.class);

    static {
        Log.ERROR();
        // Kryo tries a no-arg constructor first and falls back to Objenesis, which creates
        // instances without calling a constructor.
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        // Default serializers also cover subclasses, so every Throwable subclass goes through
        // ThrowableSerializer.
        kryo.addDefaultSerializer(UUID.class, UUIDSerializer.class);
        kryo.addDefaultSerializer(BPConcurrentHashMap.class, BPConcurrentHashMapSerializer.class);
        kryo.addDefaultSerializer(StackTraceElement.class, StackTraceElementSerializer.class);
        kryo.addDefaultSerializer(Throwable.class, ThrowableSerializer.class);
        // The class behind newSetFromMap is not public, so an empty instance is built just to get
        // its Class.
        kryo.addDefaultSerializer(Collections.newSetFromMap(new HashMap<>()).getClass(), CollectionsSetFromMapSerializer.class);
        UnmodifiableCollectionsSerializer.registerSerializers(kryo);
    }

    public static BytesMessage objectToBytesMessage(Session session, Object object)
        throws JMSException, IOException {
        logger.debug("Serializing object into BytesMessage object:{} ", object);

        byte[] bytes = objectToByteArray(object);

        BytesMessage bytesMessage = session.createBytesMessage();
        bytesMessage.writeBytes(bytes);

        return bytesMessage;
    }

    public static Object bytesMessageToObject(BytesMessage bytesMessage) throws JMSException,
        IOException {
        logger.debug("Deserializing BytesMessage {}", bytesMessage);
        // reset() rewinds the body and makes it readable, so a message just written or already
        // read decodes from its first byte.
        bytesMessage.reset();
        byte[] b = new byte[(int)bytesMessage.getBodyLength()];
        bytesMessage.readBytes(b);

        return byteArrayToObject(b);
    }

    public static byte[] objectToByteArray(Object object) throws IOException {
        ByteArrayOutputStream baos= null;
        Output output = null;
        try {
            baos = new ByteArrayOutputStream();

            output = new Output(baos);

            long start = 0;
            long end = 0;
            // Kryo instances are not thread-safe, so the shared one is locked; the timing covers
            // the Kryo call only, not the wait.
            synchronized (kryo) {
                start = System.currentTimeMillis();
                // Class information is written with the object, so byteArrayToObject can read it
                // back without knowing the type.
                kryo.writeClassAndObject(output, object);
                end = System.currentTimeMillis();
            }
            // Closing the Output flushes its buffer into baos; before that the array may lack the
            // last bytes.
            output.close();
            baos.flush();

            logger.debug("Serialization of {} bytes finished in {}ms",
                baos.toByteArray().length, end-start);

            return baos.toByteArray();
        }
        finally {
            if(baos != null) {
                try {
                    baos.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Object byteArrayToObject(byte[] bytes) throws IOException {
            Input input = null;
        try {
             input = new Input(bytes);

            Object obj = null;
            long start = 0;
            long end = 0;
            synchronized (kryo) {
                start = System.currentTimeMillis();
                obj = kryo.readClassAndObject(input);
                end = System.currentTimeMillis();
            }

            logger.debug("Deserialization of {} bytes finished in {}ms",
                bytes.length, end-start);

            return obj;
        }
        finally {
            if(input != null) {
                input.close();
            }
        }
    }
}
