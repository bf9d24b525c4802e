package common.media.player.option;

import video.render.engine.RenderEngine;

/**
 * Stands in for the outside media library's playback option: a render configuration handed to
 * the live view's player.
 */
public class PlaybackOption extends RenderEngine.Config {
}
