/*
 * Prints a fixed greeting to standard output and exits.
 */
package com.elranix.sog.srm;

/**
 * Hello world!
 */
public class App 
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
