/* Stand-in for SVGAPlayer 2.x (not served): SVGAVideoEntity, the parsed animation. The stand-in
 * does not decode the movie, so every entity plays at a nominal 20 fps for 20 frames (one second
 * per loop). */
package com.opensource.svgaplayer;

public class SVGAVideoEntity {

    final int fps = 20;
    final int frames = 20;

    SVGAVideoEntity() {
    }
}
