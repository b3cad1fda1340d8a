/*
 * Mutable holder for two values of possibly different types, exposed as public fields.
 */
package com.cn21.lib.model;

public class Pair<O, T>
{
    public O first;

    public T second;
}
