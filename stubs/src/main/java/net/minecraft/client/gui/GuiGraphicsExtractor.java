// Stand-in for Minecraft's GuiGraphicsExtractor: draws GUI calls into an image (a plain software
// renderer): fills with alpha, text in fixed 6 px cells, registered textures, sprites and items as
// colour placeholders, scissor and a translate/scale pose.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final Graphics2D g;
    private final int scale;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Shape> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight, int scale) {
        this.scale = scale;
        this.image = new BufferedImage(guiWidth * scale, guiHeight * scale, BufferedImage.TYPE_INT_ARGB);
        this.g = image.createGraphics();
        this.g.setComposite(AlphaComposite.SrcOver);
        this.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        this.g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 8 * scale));
    }

    public BufferedImage image() {
        return image;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fill(rect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)));
    }

    /**
     * Each code point gets a fixed 6 px cell and is drawn with a monospaced system font, unlike
     * the game's bitmap font, whose glyph widths vary.
     */
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        String value = text.text();
        int index = 0;
        for (int offset = 0; offset < value.length(); index++) {
            int codePoint = value.codePointAt(offset);
            String glyph = new String(Character.toChars(codePoint));
            if (shadow) {
                drawGlyph(glyph, x + index * Font.ADVANCE + 1, y + 1, (color & 0xFCFCFC) >> 2 | color & 0xFF000000);
            }
            drawGlyph(glyph, x + index * Font.ADVANCE, y, color);
            offset += Character.charCount(codePoint);
        }
    }

    private void drawGlyph(String glyph, int x, int y, int color) {
        Vector2f at = pose.transformPosition(new Vector2f(x, y + 7));
        g.setColor(new Color(color, true));
        g.drawString(glyph, at.x * scale, at.y * scale);
    }

    /**
     * Draws the region (u, v, regionWidth, regionHeight) of a registered texture scaled into the
     * target box. An unknown texture draws nothing.
     */
    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // The pipeline argument is ignored here, as it is in every draw call of this class.
        DynamicTexture registered = Minecraft.getInstance().getTextureManager().getTexture(texture);
        if (registered == null) {
            return;
        }
        BufferedImage source = registered.getPixels().image();
        double sx = source.getWidth() / (double) textureWidth;
        double sy = source.getHeight() / (double) textureHeight;
        Rectangle target = rect(x, y, x + width, y + height);
        g.drawImage(source, target.x, target.y, target.x + target.width, target.y + target.height,
                (int) Math.round(u * sx), (int) Math.round(v * sy), (int) Math.round((u + regionWidth) * sx),
                (int) Math.round((v + regionHeight) * sy), null);
    }

    public void blitSprite(RenderPipelines.Pipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height,
            int color) {
        // Draws a flat fill of the sprite's colour multiplied by color, not the sprite's pixels as
        // the game does.
        fill(x, y, x + width, y + height, tint(sprite.color(), color));
    }

    /**
     * A GUI sprite by id is drawn as a square of a colour taken from its id.
     */
    public void blitSprite(RenderPipelines.Pipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + height, tint(0xFF000000 | sprite.hashCode() & 0xFFFFFF, color));
    }

    /**
     * A 16 px placeholder square with a border, coloured by the item id.
     */
    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF202020);
        fill(x + 2, y + 2, x + 14, y + 14, 0xFF000000 | (id == null ? 0x808080 : id.hashCode() & 0xFFFFFF));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        // The new box replaces the clip instead of being intersected with the enclosing scissor,
        // as the game does, so a nested scissor can draw outside its parent.
        scissors.push(rect(x1, y1, x2, y2));
        g.setClip(scissors.peek());
    }

    public void disableScissor() {
        scissors.pop();
        g.setClip(scissors.peek());
    }

    private Rectangle rect(float x1, float y1, float x2, float y2) {
        Vector2f from = pose.transformPosition(new Vector2f(x1, y1));
        Vector2f to = pose.transformPosition(new Vector2f(x2, y2));
        int left = Math.round(Math.min(from.x, to.x) * scale);
        int top = Math.round(Math.min(from.y, to.y) * scale);
        int right = Math.round(Math.max(from.x, to.x) * scale);
        int bottom = Math.round(Math.max(from.y, to.y) * scale);
        return new Rectangle(left, top, right - left, bottom - top);
    }

    private static int tint(int color, int tint) {
        int a = (color >>> 24) * (tint >>> 24) / 255;
        int r = (color >> 16 & 255) * (tint >> 16 & 255) / 255;
        int gr = (color >> 8 & 255) * (tint >> 8 & 255) / 255;
        int b = (color & 255) * (tint & 255) / 255;
        return a << 24 | r << 16 | gr << 8 | b;
    }
}
