/*
 * Result callback with one onResult overload for each value type: boolean, int, long, double,
 * String and Object.
 */
package com.pelnevel.appanalyzer;

interface ResultListenerInterface
{
    void onResult(boolean value);
    void onResult(int value);
    void onResult(long value);
    void onResult(double value);
    void onResult(String s);
    void onResult(Object value);
}
