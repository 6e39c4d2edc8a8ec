// Stand-in for Minecraft's RenderPipelines: the GUI pipeline named by draw calls (the stand-in renderer has one way to draw).
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public static final Pipeline GUI_TEXTURED = new Pipeline("gui_textured");

    private RenderPipelines() {
    }

    public record Pipeline(String name) {
    }
}
