package video.render.engine;

/**
 * Stands in for the outside render engine. Its Config is the VR library's render configuration,
 * which the player hands to the renderer's VR library.
 */
public class RenderEngine {
    public static class Config extends c.a.a.a_2.e_2 {
    }
}
