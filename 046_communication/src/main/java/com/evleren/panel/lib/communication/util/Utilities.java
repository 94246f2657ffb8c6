/*
 * Static helpers for reflection over bean properties and fields, and for converting JMS messages
 * to and from objects, picking Java object or Kryo byte messages by transport.
 */
package com.evleren.panel.lib.communication.util;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

public class Utilities {

    /**
     * For "name", tries public no-arg getName() and then isName(), inherited ones included; if
     * neither exists the second NoSuchMethodException propagates.
     */
    public static Method retrieveGetOrIsMethod(Class<?> clazz, String property)
    throws SecurityException, NoSuchMethodException {

        try {
            // check to see if the method is a "get" method
            return clazz.getMethod("get" + upperCaseFirstCharacter(property));
        } catch (NoSuchMethodException nsme) {
            // try again by checking to see if this is an "is" method
            return clazz.getMethod("is" + upperCaseFirstCharacter(property));
        }

    }

    /**
     * Example: "name" becomes "Name"; an empty string throws StringIndexOutOfBoundsException.
     */
    public static String upperCaseFirstCharacter(String srt) {
        return Character.toUpperCase(srt.charAt(0)) + srt.substring(1);
    }

    public static String lowerCaseFirstCharacter(String srt) {
        return Character.toLowerCase(srt.charAt(0)) + srt.substring(1);
    }

    public static Object getObjectFromMessage(Message message)
    throws IOException, JMSException {
        // Any message type other than these two, such as TextMessage, raises IOException.
        if (message instanceof BytesMessage) {
            return KryoSerializer.bytesMessageToObject((BytesMessage)message);
        } else if (message instanceof ObjectMessage) {
            return ((ObjectMessage)message).getObject();
        }

        throw new IOException("Message of unknown type");
    }

    public static Message buildMessage(Session session,
        Serializable contents, CommunicationManager.TransportType transportType, boolean forceByteMessage)
        throws JMSException, IOException {
        Message message = null;

        // Example: VM with forceByteMessage false gives an ObjectMessage; TCP, or VM with it true,
        // gives a Kryo BytesMessage.
        if(transportType == CommunicationManager.TransportType.VM && !forceByteMessage) {
            message = session.createObjectMessage();
            ((ObjectMessage)message).setObject(contents);
        }
        else {
            message = KryoSerializer.objectToBytesMessage(session, contents);
        }

        return message;
    }

    /**
     * Walks the type and each superclass, keeping private and static fields; a null returnClass
     * keeps all, otherwise a Number filter keeps an Integer field.
     */
    public static Set<Field> getAllFields(Class<?> type, Class<?> returnClass) {
        Set<Field> fields = new HashSet<Field>();
        for (Field field : type.getDeclaredFields()) {
            if(returnClass == null || returnClass.isAssignableFrom(field.getType())) {
                fields.add(field);
            }
        }

        if (type.getSuperclass() != null) {
            fields.addAll(getAllFields(type.getSuperclass(), returnClass));
        }

        return fields;
    }
}
