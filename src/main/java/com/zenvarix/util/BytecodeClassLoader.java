/*
 * Defines a class from the bytes of a .class resource for one chosen request, and sends every
 * other lookup to the system class loader. Callers use loadClassFromBytes, which raises the
 * one-shot flag that the overridden loadClass checks and then clears.
 */
package com.zenvarix.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BytecodeClassLoader
extends ClassLoader {
    public boolean useBytecodeNext = false;

    protected synchronized Class loadClass(String string, boolean bl) throws ClassNotFoundException {
        if (this.useBytecodeNext) {
            // The flag is cleared before defining, so classes the new class needs, such as its
            // superclass, come back through this method and are served by the system loader.
            this.useBytecodeNext = false;
            Class clazz = this.defineFromResource(string);
            if (clazz != null && bl) {
                this.resolveClass(clazz);
            }
            return clazz;
        }
        return this.findSystemClass(string);
    }

    public Class loadClassFromBytes(String string) throws ClassNotFoundException {
        this.useBytecodeNext = true;
        return this.loadClass(string);
    }

    Class defineFromResource(String string) throws ClassNotFoundException {
        String string2;
        if (string.indexOf(".") >= 0) {
            // The package part is dropped: "a.b.Foo" is looked up as the resource "Foo.class".
            string2 = string.substring(string.lastIndexOf(".") + 1);
        } else {
            string2 = string;
        }
        string2 = new StringBuffer(String.valueOf(string2)).append(".class").toString();
        try {
            InputStream inputStream = this.getResourceAsStream(string2);
            byte[] byArray = this.readAll(inputStream);
            inputStream.close();
            return this.defineClass(string, byArray, 0, byArray.length);
        }
        catch (Exception exception) {
            // Any failure, including a missing resource whose null stream then fails in readAll,
            // surfaces as ClassNotFoundException.
            throw new ClassNotFoundException(string);
        }
    }

    private byte[] readAll(InputStream inputStream) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] byArray = new byte[1024];
        int n = 0;
        while ((n = inputStream.read(byArray)) != -1) {
            byteArrayOutputStream.write(byArray, 0, n);
        }
        byte[] byArray2 = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        return byArray2;
    }
}
