/*
 * Holds one stored event: its JSON and its begin and end times in milliseconds.
 */
package com.pririria.adlocus.push;

/*package*/ final class EventRecord
{
    public String json = null;
    public long beginMillis = 0;
    public long endMillis = 0;
}
