/*
 * Debug output to standard out that prints only while the static isPrint flag is true; the flag
 * starts false.
 */
package com.zaltatia.youkangbaby.tools;

public class Out {
	public static boolean isPrint = false;

    public static void println(String out){
        if(isPrint){
            System.out.println(out);
        }
    }

    public static void print(String out){
        if(isPrint){
            System.out.print(out);
        }
    }

}
