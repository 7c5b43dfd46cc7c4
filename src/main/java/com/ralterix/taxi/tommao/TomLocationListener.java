/*
 * Single no-argument callback; implementers receive no location data through it.
 */
package com.ralterix.taxi.tommao;

public interface TomLocationListener {
    void onLocationGet();
}
