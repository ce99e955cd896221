/*
 * Declares a class with no fields or methods.
 */
package com.dorrivan.Beardcons;

public class Flair
{
}
