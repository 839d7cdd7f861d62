/*
 * Turns a Java object to bind into directory attributes and turns attributes back into an object.
 * determineBindAttrs lets the JNDI state factories replace the object or attributes first. It then
 * records a Reference as class, factory, codebase and encoded addresses, a Serializable object as
 * serialized bytes, or a DirContext's own attributes. decodeObject reverses this, preferring
 * javaSerializedData and otherwise rebuilding a Reference from an entry whose objectClass names
 * javaNamingReference. The address format is shared, so encodeReferenceAddresses and
 * decodeReference must change together.
 */
package com.sun.jndi.dsmlv2.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Base64;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.DirStateFactory;
import javax.naming.spi.DirectoryManager;

/**
 * Stores Java objects in directory entries and reads them back, following RFC 2713: a
 * Serializable object as javaSerializedObject with javaSerializedData, a Reference as
 * javaNamingReference with javaFactory, javaCodebase and javaReferenceAddress.
 */
public final class JavaAttributes {

    private JavaAttributes() {}

    /**
     * Index 0 is the object class attribute and index 2 the class name; the rest are what
     * decodeObject reads.
     */
    public static final String[] JAVA_ATTRIBUTES = {
        "objectClass",
        "javaSerializedData",
        "javaClassName",
        "javaFactory",
        "javaCodebase",
        "javaReferenceAddress",
        "javaClassNames"
    };

    /**
     * The indexes into JAVA_ATTRIBUTES must match the order of that array.
     */
    private static final int OBJECT_CLASS = 0;
    private static final int SERIALIZED_DATA = 1;
    private static final int CLASS_NAME = 2;
    private static final int FACTORY = 3;
    private static final int CODEBASE = 4;
    private static final int REF_ADDRESS = 5;

    /**
     * Index 0, javaContainer, is the structural class of an entry that holds nothing else.
     */
    public static final String[] JAVA_OBJECT_CLASSES = {
        "javaContainer",
        "javaObject",
        "javaNamingReference",
        "javaSerializedObject"
    };

    /**
     * These are the same names in lower case, kept at the same indexes, because Attribute.contains
     * compares values exactly and a directory may return objectClass values in lower case.
     */
    public static final String[] JAVA_OBJECT_CLASSES_LOWER = {
        "javacontainer",
        "javaobject",
        "javanamingreference",
        "javaserializedobject"
    };

    /**
     * The indexes into both object class arrays.
     */
    private static final int CONTAINER = 0;
    private static final int OBJECT = 1;
    private static final int NAMING_REFERENCE = 2;
    private static final int SERIALIZED_OBJECT = 3;

    /**
     * Returns the attributes to add for obj, after the state factories of env have had their
     * turn. attrs is copied before it is changed unless attrsCloned says it is already a copy.
     */
    public static Attributes determineBindAttrs(char refSeparator, Object obj,
            Attributes attrs, boolean attrsCloned, Name name, Context ctx,
            Hashtable env) throws NamingException {

        // The state factories may replace both the object and the attributes, and only their
        // result is used from here on.
        DirStateFactory.Result res =
            DirectoryManager.getStateToBind(obj, name, ctx, env, attrs);
        obj = res.getObject();
        // Attributes that the factory replaced are treated as a new copy, so they may be changed
        // in place without a further clone.
        if (res.getAttributes() != attrs) {
            attrs = res.getAttributes();
            attrsCloned = true;
        }
        // A null object means nothing Java-specific is stored, and the attributes go back as they
        // are, possibly null.
        if (obj == null) {
            return attrs;
        }
        if (attrs == null) {
            attrs = new BasicAttributes(true);
        } else if (!attrsCloned) {
            // The copy keeps the caller's set unchanged when the Java attributes are added.
            attrs = (Attributes) attrs.clone();
        }

        Attribute objectClass = attrs.get(JAVA_ATTRIBUTES[OBJECT_CLASS]);
        if (objectClass == null) {
            // A new entry starts with top and javaContainer. The object class attribute found in
            // the set is cloned instead, so the values added below do not change an Attribute that
            // the caller may still hold.
            objectClass = new BasicAttribute(JAVA_ATTRIBUTES[OBJECT_CLASS]);
            objectClass.add("top");
            objectClass.add(JAVA_OBJECT_CLASSES[CONTAINER]);
        } else {
            objectClass = (Attribute) objectClass.clone();
        }

        // A Referenceable is replaced by its Reference, so it is stored as a naming reference.
        if (obj instanceof Referenceable) {
            obj = ((Referenceable) obj).getReference();
        }
        // The Reference test must come before the Serializable one, because Reference is itself
        // Serializable and would otherwise be stored as bytes.
        if (obj instanceof Reference) {
            Reference ref = (Reference) obj;
            objectClass.add(JAVA_OBJECT_CLASSES[OBJECT]);
            objectClass.add(JAVA_OBJECT_CLASSES[NAMING_REFERENCE]);
            attrs.put(JAVA_ATTRIBUTES[CLASS_NAME], ref.getClassName());
            if (ref.getFactoryClassName() != null) {
                attrs.put(JAVA_ATTRIBUTES[FACTORY], ref.getFactoryClassName());
            }
            if (ref.getFactoryClassLocation() != null) {
                attrs.put(JAVA_ATTRIBUTES[CODEBASE], ref.getFactoryClassLocation());
            }
            if (ref.size() > 0) {
                // Addresses are written only when the reference has any, so an empty reference
                // gets no javaReferenceAddress.
                attrs.put(encodeReferenceAddresses(refSeparator, ref));
            }
        } else if (obj instanceof Serializable) {
            objectClass.add(JAVA_OBJECT_CLASSES[OBJECT]);
            objectClass.add(JAVA_OBJECT_CLASSES[SERIALIZED_OBJECT]);
            attrs.put(JAVA_ATTRIBUTES[CLASS_NAME], obj.getClass().getName());
            // The whole object is stored as a single binary value, under its runtime class name.
            attrs.put(JAVA_ATTRIBUTES[SERIALIZED_DATA], serialize(obj));
        } else if (obj instanceof DirContext) {
            // A DirContext adds only the attributes the set does not already hold, so values
            // passed in take precedence. It returns before objectClass is set, so no Java object
            // classes are added.
            Attributes own = ((DirContext) obj).getAttributes("");
            for (NamingEnumeration e = own.getAll(); e.hasMore();) {
                Attribute attr = (Attribute) e.next();
                if (attrs.get(attr.getID()) == null) {
                    attrs.put(attr);
                }
            }
            return attrs;
        } else {
            throw new IllegalArgumentException("Can only bind Referenceable, "
                + "Reference, Serializable or DirContext objects: " + obj);
        }
        attrs.put(objectClass);
        return attrs;
    }

    /**
     * Each address is written as separator, position, separator, type, separator, then the text
     * of a StringRefAddr, or a further separator and the base64 of any other serialized RefAddr.
     */
    private static Attribute encodeReferenceAddresses(char separator, Reference ref)
            throws NamingException {
        Attribute addresses = new BasicAttribute(JAVA_ATTRIBUTES[REF_ADDRESS]);
        for (int i = 0; i < ref.size(); i++) {
            RefAddr addr = ref.get(i);
            StringBuffer value = new StringBuffer();
            // For example, with separator '#', a StringRefAddr of type "host" and content "abc" at
            // position 0 becomes "#0#host#abc". Another RefAddr kind becomes "#1#type##" followed
            // by base64.
            value.append(separator).append(i).append(separator)
                .append(addr.getType()).append(separator);
            if (addr instanceof StringRefAddr) {
                Object content = addr.getContent();
                // A null StringRefAddr content is written as empty text.
                value.append(content == null ? "" : content);
            } else {
                value.append(separator)
                    .append(Base64.getEncoder().encodeToString(serialize(addr)));
            }
            addresses.add(value.toString());
        }
        return addresses;
    }

    /**
     * Returns the Java object that the entry holds, or null when it holds none.
     */
    public static Object decodeObject(Attributes attrs) throws NamingException {
        // A null set holds no object.
        if (attrs == null) {
            return null;
        }
        Attribute data = attrs.get(JAVA_ATTRIBUTES[SERIALIZED_DATA]);
        // Serialized data takes precedence over any reference attributes in the same entry.
        if (data != null) {
            Object bytes = data.get();
            // The value must be binary, and a String value here is rejected instead of being
            // decoded.
            if (!(bytes instanceof byte[])) {
                throw new NamingException("javaSerializedData is not binary");
            }
            return deserialize((byte[]) bytes);
        }
        Attribute objectClass = attrs.get(JAVA_ATTRIBUTES[OBJECT_CLASS]);
        Attribute className = attrs.get(JAVA_ATTRIBUTES[CLASS_NAME]);
        if (objectClass != null && className != null
                && (objectClass.contains(JAVA_OBJECT_CLASSES[NAMING_REFERENCE])
                || objectClass.contains(JAVA_OBJECT_CLASSES_LOWER[NAMING_REFERENCE]))) {
            // Only the first value of javaClassName is used.
            return decodeReference(attrs, (String) className.get());
        }
        return null;
    }

    private static Reference decodeReference(Attributes attrs, String className)
            throws NamingException {
        Attribute factory = attrs.get(JAVA_ATTRIBUTES[FACTORY]);
        Attribute codebase = attrs.get(JAVA_ATTRIBUTES[CODEBASE]);
        // Factory and codebase are optional and stay null when absent.
        Reference ref = new Reference(className,
            factory == null ? null : (String) factory.get(),
            codebase == null ? null : (String) codebase.get());

        Attribute addresses = attrs.get(JAVA_ATTRIBUTES[REF_ADDRESS]);
        if (addresses == null) {
            return ref;
        }
        TreeMap<Integer, RefAddr> ordered = new TreeMap<>();
        // Each value names its own separator in its first character. For "#0#host#abc", end is 2
        // and typeEnd is 7, which gives position 0, type "host" and content "abc". Fewer than
        // three separators throw an exception.
        for (NamingEnumeration e = addresses.getAll(); e.hasMore();) {
            String value = (String) e.next();
            char separator = value.charAt(0);
            int end = value.indexOf(separator, 1);
            int typeEnd = end < 0 ? -1 : value.indexOf(separator, end + 1);
            if (typeEnd < 0) {
                throw new NamingException("Invalid javaReferenceAddress: " + value);
            }
            int position;
            try {
                position = Integer.parseInt(value.substring(1, end));
            } catch (NumberFormatException nfe) {
                throw new NamingException("Invalid javaReferenceAddress position: " + value);
            }
            String type = value.substring(end + 1, typeEnd);
            String content = value.substring(typeEnd + 1);
            // Content that starts with the separator marks a serialized RefAddr in base64, and the
            // type written before it is not used.
            if (content.length() > 0 && content.charAt(0) == separator) {
                ordered.put(position, (RefAddr) deserialize(
                    Base64.getDecoder().decode(content.substring(1))));
            } else {
                ordered.put(position, new StringRefAddr(type, content));
            }
        }
        // Sorting by the written position restores the reference's order, whatever order the
        // directory returns the values in. A repeated position keeps only the last value read.
        for (RefAddr addr : ordered.values()) {
            ref.add(addr);
        }
        return ref;
    }

    private static byte[] serialize(Object obj) throws NamingException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            // The stream is closed before the bytes are read, so that all buffered data is flushed
            // into the array.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            NamingException ne = new NamingException("Cannot serialize object: " + obj);
            ne.setRootCause(e);
            throw ne;
        }
    }

    private static Object deserialize(byte[] data) throws NamingException {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // Classes are looked up first through the thread's context class loader, so
                    // application classes can be found. If that fails, the default lookup is
                    // tried.
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    try {
                        return Class.forName(desc.getName(), false, loader);
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            };
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Bad stream data and unknown classes both end up as this NamingException, with the
            // cause attached.
            NamingException ne = new NamingException("Cannot deserialize object");
            ne.setRootCause(e);
            throw ne;
        }
    }
}
