/*
 * Draws and hit-tests a pannable, zoomable skill tree in the screen area below y = TOP. Node grid
 * cells are scaled by GRID into world units, and nodeRect maps them to screen by putting the world
 * origin at the center of that area, adding the pan offset and scaling by zoom. Every draw and hit
 * test goes through nodeRect, so what is drawn and what is clicked agree. render paints the
 * background, then edges, then nodes, coloring them by editing mode or player progress. The pan
 * and zoom fields are the shared view state: pan, zoomAt and center change them, and gridXAt,
 * gridYAt and moveNodeToMouse invert the mapping to snap the mouse to grid cells.
 */
package skilltree.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import skilltree.model.SkillEdge;
import skilltree.model.SkillEffectCatalog;
import skilltree.model.SkillNode;
import skilltree.model.SkillTreeDefinition;
import skilltree.model.SkillTreeIconReference;
import skilltree.progression.PlayerSkillProgress;
import skilltree.progression.SkillUnlockRules;

/**
 * Each instance keeps its own pan and zoom, so the same instance and screen size must be used for
 * drawing and for hit tests, or clicks land on the wrong nodes.
 */
final class SkillTreeCanvas {
    /**
     * Screen y where the canvas starts. The view center's y is the midpoint of TOP and the screen
     * height, not half the screen height.
     */
    static final int TOP = 90;
    /**
     * World units per grid cell. It is also the fixed screen-pixel size of background block tiles,
     * which are not scaled by zoom.
     */
    static final int GRID = 32;
    /**
     * Node side in world units, larger than one 32-unit cell, so nodes in adjacent cells overlap.
     */
    static final double NODE_SIZE = 44.0;
    /**
     * Zoom only changes in zoomAt, which clamps it to this range.
     */
    private static final double MIN_ZOOM = 0.35;
    private static final double MAX_ZOOM = 2.5;

    /**
     * Screen-pixel offset of the world origin from the view center. It is already multiplied by
     * zoom, which is why zoomAt and center recompute it.
     */
    private double panX;
    private double panY;
    private double zoom = 1.0;

    void render(
            GuiGraphicsExtractor graphics,
            Font font,
            int screenWidth,
            int screenHeight,
            SkillTreeDefinition tree,
            String connectionStart,
            boolean editing,
            PlayerSkillProgress progress
    ) {
        // The background is drawn even for a null tree, so an empty view still gets its base fill
        // and, in editing mode, its grid.
        renderBackground(graphics, screenWidth, screenHeight, tree, editing);
        if (tree == null) {
            return;
        }

        // Edges are drawn before nodes so node frames cover the edge ends and caps.
        for (SkillEdge edge : tree.edges) {
            SkillNode from = tree.nodes.get(edge.from());
            SkillNode to = tree.nodes.get(edge.to());
            // Edges that name a missing node are skipped silently, the same way edgeAt skips them.
            if (from == null || to == null) {
                continue;
            }
            int edgeColor = edgeColor(tree, from, to, editing, progress);
            renderEdge(graphics, screenWidth, screenHeight, from, to, edgeColor);
        }
        // Nodes are drawn in map iteration order. nodeAt scans in reverse so that the node drawn
        // on top wins a click.
        for (SkillNode node : tree.nodes.values()) {
            renderNode(
                    graphics,
                    font,
                    screenWidth,
                    screenHeight,
                    tree,
                    node,
                    node.id.equals(connectionStart),
                    editing,
                    progress
            );
        }
    }

    private void renderBackground(
            GuiGraphicsExtractor graphics,
            int screenWidth,
            int screenHeight,
            SkillTreeDefinition tree,
            boolean editing
    ) {
        // Base fill for the whole canvas. It stays visible when neither an image nor a block
        // background is drawn.
        graphics.fill(0, TOP, screenWidth, screenHeight, 0xFF8B8B8B);

        boolean customBackgroundDrawn = false;
        if (tree != null && tree.hasCustomBackgroundImage()) {
            // If this lookup gives null, the flag stays false and the block background is tried
            // next.
            var texture = SkillTreeCustomBackgroundTextures.get(tree.backgroundImagePng);
            if (texture != null) {
                int viewW = Math.max(1, screenWidth);
                int viewH = Math.max(1, screenHeight - TOP);
                double textureRatio = texture.width() / (double) Math.max(1, texture.height());
                double viewRatio = viewW / (double) viewH;
                int sourceX = 0;
                int sourceY = 0;
                int sourceW = texture.width();
                int sourceH = texture.height();
                // Crop the texture around its center so it fills the view without stretching
                if (textureRatio > viewRatio) {
                    // Example: a 200x100 texture in a 400x400 view has textureRatio 2 > viewRatio
                    // 1, so sourceW = round(100 * 1) = 100 and sourceX = (200 - 100) / 2 = 50,
                    // which takes the middle square.
                    sourceW = Math.max(1, (int) Math.round(texture.height() * viewRatio));
                    sourceX = Math.max(0, (texture.width() - sourceW) / 2);
                } else if (textureRatio < viewRatio) {
                    sourceH = Math.max(1, (int) Math.round(texture.width() / viewRatio));
                    sourceY = Math.max(0, (texture.height() - sourceH) / 2);
                }
                // Stretches the cropped source region over the full canvas. The last two arguments
                // are the whole texture size, used to turn the source pixels into texture
                // coordinates.
                graphics.blit(
                        RenderPipelines.GUI_TEXTURED,
                        texture.id(),
                        0,
                        TOP,
                        sourceX,
                        sourceY,
                        viewW,
                        viewH,
                        sourceW,
                        sourceH,
                        texture.width(),
                        texture.height()
                );
                customBackgroundDrawn = true;
            }
        }

        // The block background is only a fallback for when no custom image was drawn.
        if (!customBackgroundDrawn && tree != null && tree.backgroundBlockId != null && !tree.backgroundBlockId.isBlank()) {
            // Any RuntimeException, such as one from parsing a malformed id, is swallowed and
            // leaves the plain fill showing.
            try {
                Identifier id = Identifier.parse(tree.backgroundBlockId);
                BlockState state = null;
                // The id is checked before getValue so an unknown id draws no tiles, rather than
                // whatever the registry gives for a missing key.
                if (BuiltInRegistries.BLOCK.containsKey(id)) {
                    Block block = BuiltInRegistries.BLOCK.getValue(id);
                    state = block == null ? null : block.defaultBlockState();
                }
                if (state != null) {
                    // The block's particle sprite serves as the tile image.
                    TextureAtlasSprite sprite = Minecraft.getInstance()
                            .getModelManager()
                            .getBlockStateModelSet()
                            .getParticleMaterial(state)
                            .sprite();
                    // Tiles are fixed GRID-pixel squares anchored at the canvas corner, so they
                    // ignore pan and zoom. The last row and column may run past the screen edge.
                    int tile = GRID;
                    for (int y = TOP; y < screenHeight; y += tile) {
                        for (int x = 0; x < screenWidth; x += tile) {
                            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, tile, tile, 0xFFFFFFFF);
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }

        // Grid lines are drawn only while editing. They are aligned to world cells, so they move
        // with pan and zoom.
        if (editing) {
            double spacing = GRID * zoom;
            double originX = screenWidth / 2.0 + panX;
            double originY = (TOP + screenHeight) / 2.0 + panY;
            int color = 0x66555555;
            // Line thickness scales with zoom but is never under one pixel.
            int line = scaledPx(1.0);
            // Steps back from the origin by whole spacings to the first line at or left of x = 0.
            // Example: originX 100 and spacing 32 give ceil(3.125) = 4 and firstX = 100 - 128 =
            // -28, so lines fall at -28, 4, 36, 68 and exactly 100.
            double firstX = originX - Math.ceil(originX / spacing) * spacing;
            for (double x = firstX; x < screenWidth; x += spacing) {
                int sx = (int) Math.round(x);
                graphics.fill(sx, TOP, sx + line, screenHeight, color);
            }
            double heightFromOrigin = originY - TOP;
            // Same stepping for rows, but it counts up from TOP instead of 0. Rows that round to
            // above TOP are skipped below.
            double firstY = originY - Math.ceil(heightFromOrigin / spacing) * spacing;
            for (double y = firstY; y < screenHeight; y += spacing) {
                int sy = (int) Math.round(y);
                if (sy >= TOP) {
                    graphics.fill(0, sy, screenWidth, sy + line, color);
                }
            }
        }
    }

    private void renderNode(
            GuiGraphicsExtractor graphics,
            Font font,
            int sw,
            int sh,
            SkillTreeDefinition tree,
            SkillNode node,
            boolean connectionStart,
            boolean editing,
            PlayerSkillProgress progress
    ) {
        Rect r = nodeRect(sw, sh, node);
        // Culls nodes that are fully outside the canvas. Nodes that are only partly visible are
        // drawn whole.
        if (r.bottom < TOP || r.top > sh || r.right < 0 || r.left > sw) {
            return;
        }

        var effect = SkillEffectCatalog.byId(node.effectId);
        // All three flags are false while editing or without progress. With no progress outside
        // editing, a supported node therefore falls through to the prerequisites-unmet border.
        boolean unlocked = !editing && progress != null && progress.isUnlocked(tree.id, node.id);
        boolean supported = effect != null && effect.runtimeSupported();
        boolean prereqs = !editing && progress != null && SkillUnlockRules.prerequisitesMet(tree, node, progress);
        boolean affordable = !editing && progress != null && progress.skillPoints(tree.id) >= node.skillPointCost;
        int stateBorder;
        // Priority order: the pending connection start overrides everything, then the editing
        // starter marker, then unlocked, unsupported effect, unmet prerequisites, too few skill
        // points, and last the unlockable state.
        if (connectionStart) {
            stateBorder = 0xFFFFD54A;
        } else if (editing) {
            stateBorder = node.starter ? 0xFF45A85E : 0xFF555555;
        } else if (unlocked) {
            stateBorder = 0xFF45A85E;
        } else if (!supported) {
            stateBorder = 0xFFA94A4A;
        } else if (!prereqs) {
            stateBorder = 0xFF5A5A5A;
        } else if (!affordable) {
            stateBorder = 0xFFB06D2D;
        } else {
            stateBorder = 0xFFD3A51D;
        }
        renderMinecraftNodeFrame(graphics, r, stateBorder);

        // At low zoom, scaledPx rounding can make both terms equal, and the +1 keeps the icon past
        // the frame's bevel. Example: at zoom 0.35 both round to 2, so the inset is 3, which
        // matches bevelEnd 3 in the frame.
        int iconInset = Math.max(scaledPx(7.0), scaledPx(6.0) + 1);
        int iconLeft = r.left + iconInset;
        int iconTop = r.top + iconInset;
        int iconRight = r.right - iconInset;
        int iconBottom = r.bottom - iconInset;
        // At very small node sizes the insets can meet or cross, which leaves no room for an icon.
        if (iconRight <= iconLeft || iconBottom <= iconTop) {
            return;
        }
        // Clips the icon to the slot, so an icon drawn larger than its box cannot spill over the
        // frame. For example, an item kept at its 0.25 minimum scale in a box under 4 pixels is
        // still 4 pixels wide.
        graphics.enableScissor(iconLeft, iconTop, iconRight, iconBottom);
        renderNodeIcon(graphics, node, iconLeft, iconTop, iconRight - iconLeft, iconBottom - iconTop);
        graphics.disableScissor();
    }

    /**
     * Layers fills that each paint over the last: a border in the state color, an inner ring, the
     * slot, bevel strips of one color on the top and left and another on the bottom and right,
     * then the slot color again inside the bevels.
     */
    private void renderMinecraftNodeFrame(GuiGraphicsExtractor graphics, Rect r, int stateBorder) {
        int stateInset = scaledPx(2.0);
        // Each max keeps a layer at least one pixel past the previous one, so the rings do not
        // vanish when scaledPx rounds down to 1 at low zoom.
        int slotInset = Math.max(stateInset + 1, scaledPx(4.0));
        int bevelEnd = Math.max(slotInset + 1, scaledPx(6.0));
        graphics.fill(r.left, r.top, r.right, r.bottom, stateBorder);
        graphics.fill(r.left + stateInset, r.top + stateInset, r.right - stateInset, r.bottom - stateInset, 0xFFC6C6C6);
        graphics.fill(r.left + slotInset, r.top + slotInset, r.right - slotInset, r.bottom - slotInset, 0xFF8B8B8B);
        graphics.fill(r.left + slotInset, r.top + slotInset, r.right - slotInset, r.top + bevelEnd, 0xFF373737);
        graphics.fill(r.left + slotInset, r.top + slotInset, r.left + bevelEnd, r.bottom - slotInset, 0xFF373737);
        graphics.fill(r.left + slotInset, r.bottom - bevelEnd, r.right - slotInset, r.bottom - slotInset, 0xFFFFFFFF);
        graphics.fill(r.right - bevelEnd, r.top + slotInset, r.right - slotInset, r.bottom - slotInset, 0xFFFFFFFF);
        graphics.fill(r.left + bevelEnd, r.top + bevelEnd, r.right - bevelEnd, r.bottom - bevelEnd, 0xFF8B8B8B);
    }

    static void renderNodeIcon(GuiGraphicsExtractor graphics, SkillNode node, int x, int y, int width, int height) {
        if (node == null || width <= 0 || height <= 0) {
            return;
        }
        // A custom PNG icon takes precedence. If it is blank or its texture lookup gives null, the
        // item reference below is used instead.
        if (node.iconImagePng != null && !node.iconImagePng.isBlank()) {
            var texture = SkillTreeCustomIconTextures.get(node.iconImagePng);
            if (texture != null) {
                int drawW = width;
                int drawH = height;
                double sourceRatio = texture.width() / (double) Math.max(1, texture.height());
                double boxRatio = width / (double) Math.max(1, height);
                // Fits the texture inside the box keeping its aspect ratio. Example: a 32x16
                // texture in a 20x20 box has sourceRatio 2 > 1, so drawH = round(20 / 2) = 10 and
                // the image sits 5 pixels down.
                if (sourceRatio > boxRatio) {
                    drawH = Math.max(1, (int) Math.round(width / sourceRatio));
                } else {
                    drawW = Math.max(1, (int) Math.round(height * sourceRatio));
                }
                int drawX = x + (width - drawW) / 2;
                int drawY = y + (height - drawH) / 2;
                // The whole texture is scaled into the drawW by drawH area.
                graphics.blit(
                        RenderPipelines.GUI_TEXTURED,
                        texture.id(),
                        drawX,
                        drawY,
                        0.0F,
                        0.0F,
                        drawW,
                        drawH,
                        texture.width(),
                        texture.height(),
                        texture.width(),
                        texture.height()
                );
                return;
            }
        }
        renderIconReference(graphics, node.iconItemId, x, y, width, height);
    }

    static void renderIconReference(GuiGraphicsExtractor graphics, String reference, int x, int y, int width, int height) {
        if (reference == null || reference.isBlank() || width <= 0 || height <= 0) {
            return;
        }
        // Effect references are checked first because iconStack returns an empty stack for them.
        Identifier effectId = SkillTreeIconReference.effectId(reference);
        if (effectId != null) {
            renderEffectIcon(graphics, effectId, x, y, width, height);
            return;
        }
        ItemStack icon = iconStack(reference);
        if (icon.isEmpty()) {
            return;
        }
        // Items render at 16 pixels, so the scale is the smaller box side over 16, clamped to
        // 0.25..2.5. Example: a 30x24 box gives scale 1.5, drawn size 24 and an x offset of 3.
        float scale = Math.max(0.25F, Math.min(2.5F, Math.min(width, height) / 16.0F));
        int drawn = Math.max(1, Math.round(16.0F * scale));
        float drawX = x + (width - drawn) / 2.0F;
        float drawY = y + (height - drawn) / 2.0F;
        // Push and pop confine the translate and scale to this item, so later draws are not
        // shifted.
        graphics.pose().pushMatrix();
        graphics.pose().translate(drawX, drawY);
        graphics.pose().scale(scale, scale);
        graphics.item(icon, 0, 0);
        graphics.pose().popMatrix();
    }

    private static void renderEffectIcon(GuiGraphicsExtractor graphics, Identifier effectId, int x, int y, int width, int height) {
        // The sprite id keeps the effect's namespace and puts "mob_effect/" before its path.
        Identifier sprite = Identifier.fromNamespaceAndPath(effectId.getNamespace(), "mob_effect/" + effectId.getPath());
        // Draws a centered square as wide as the box's smaller side.
        int drawn = Math.max(1, Math.min(width, height));
        int drawX = x + (width - drawn) / 2;
        int drawY = y + (height - drawn) / 2;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, drawX, drawY, drawn, drawn, 0xFFFFFFFF);
    }

    private static ItemStack iconStack(String idText) {
        if (idText == null || idText.isBlank()) {
            return ItemStack.EMPTY;
        }
        try {
            // Potion references are tried first and become a potion item carrying that potion.
            Identifier potionId = SkillTreeIconReference.potionId(idText);
            if (potionId != null) {
                if (!BuiltInRegistries.POTION.containsKey(potionId)) {
                    return ItemStack.EMPTY;
                }
                Potion potion = BuiltInRegistries.POTION.getValue(potionId);
                if (potion == null) {
                    return ItemStack.EMPTY;
                }
                return PotionContents.createItemStack(Items.POTION, BuiltInRegistries.POTION.wrapAsHolder(potion));
            }
            // Effect references have no item form here, so they yield no stack.
            if (SkillTreeIconReference.effectId(idText) != null) {
                return ItemStack.EMPTY;
            }
            // Anything else is read as a plain item id. The air item counts as no icon, and a
            // parse error is caught below.
            Identifier id = Identifier.parse(idText);
            Item item = null;
            if (BuiltInRegistries.ITEM.containsKey(id)) {
                item = BuiltInRegistries.ITEM.getValue(id);
            }
            return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    private int edgeColor(
            SkillTreeDefinition tree,
            SkillNode from,
            SkillNode to,
            boolean editing,
            PlayerSkillProgress progress
    ) {
        // Progress colors apply only outside editing and when progress exists. Otherwise every
        // edge gets the same neutral color.
        if (!editing && progress != null) {
            var targetEffect = SkillEffectCatalog.byId(to.effectId);
            // An unsupported target effect overrides the unlock state of both ends.
            if (targetEffect == null || !targetEffect.runtimeSupported()) {
                return 0xFF8A4F4F;
            }
            boolean fromUnlocked = progress.isUnlocked(tree.id, from.id);
            boolean toUnlocked = progress.isUnlocked(tree.id, to.id);
            if (toUnlocked && fromUnlocked) {
                return 0xFF65D88D;
            }
            // Only the source is unlocked, which marks an edge leading to the next reachable node.
            if (fromUnlocked) {
                return 0xFFFFC857;
            }
            return 0xFF606060;
        }
        return 0xFF5F5F5F;
    }

    private void renderEdge(GuiGraphicsExtractor graphics, int sw, int sh, SkillNode from, SkillNode to, int color) {
        EdgePath path = edgePath(nodeRect(sw, sh, from), nodeRect(sw, sh, to));

        // Draws a square cap at the source exit point, three axis-aligned segments, and an arrow
        // whose tip touches the target's border.
        drawSourceCap(graphics, path.x1(), path.y1(), color);
        if (path.horizontalFirst()) {
            drawH(graphics, path.x1(), path.mid(), path.y1(), color);
            drawV(graphics, path.mid(), path.y1(), path.y2(), color);
            drawH(graphics, path.mid(), path.x2(), path.y2(), color);
        } else {
            drawV(graphics, path.x1(), path.y1(), path.mid(), color);
            drawH(graphics, path.x1(), path.x2(), path.mid(), color);
            drawV(graphics, path.x2(), path.mid(), path.y2(), color);
        }
        drawArrowHead(graphics, path.x2(), path.y2(), path.direction(), color);
    }

    // Routes an edge as an elbow connector leaving the side of the source node that faces the target
    private EdgePath edgePath(Rect from, Rect to) {
        int fromCx = (from.left + from.right) / 2;
        int fromCy = (from.top + from.bottom) / 2;
        int toCx = (to.left + to.right) / 2;
        int toCy = (to.top + to.bottom) / 2;
        int dx = toCx - fromCx;
        int dy = toCy - fromCy;

        // Ties go horizontal. Example: a target 3 cells right and 1 down at zoom 1 has dx 96 and
        // dy 32, so the edge leaves the right side, runs to the middle x, drops to the target's
        // center y, and enters the left side.
        if (Math.abs(dx) >= Math.abs(dy)) {
            Direction direction = dx >= 0 ? Direction.RIGHT : Direction.LEFT;
            int x1 = direction == Direction.RIGHT ? from.right : from.left;
            int x2 = direction == Direction.RIGHT ? to.left : to.right;
            // mid is the x halfway between the exit and entry sides, where the vertical leg runs.
            return new EdgePath(x1, fromCy, x2, toCy, (x1 + x2) / 2, true, direction);
        }

        Direction direction = dy >= 0 ? Direction.DOWN : Direction.UP;
        int y1 = direction == Direction.DOWN ? from.bottom : from.top;
        int y2 = direction == Direction.DOWN ? to.top : to.bottom;
        return new EdgePath(fromCx, y1, toCx, y2, (y1 + y2) / 2, false, direction);
    }

    private void drawSourceCap(GuiGraphicsExtractor graphics, int x, int y, int color) {
        int radius = scaledPx(3.0);
        // The +1 on the far sides makes the cap symmetric around (x, y), 2 * radius + 1 pixels
        // wide.
        graphics.fill(x - radius, y - radius, x + radius + 1, y + radius + 1, color);
    }

    private void drawArrowHead(GuiGraphicsExtractor graphics, int x, int y, Direction direction, int color) {
        // Builds the head from size + 1 one-pixel slices. The tip is at (x, y) and the slices
        // widen back toward the source with half-width i / 2, at least 1.
        int size = scaledPx(8.0);
        for (int i = 0; i <= size; i++) {
            int half = Math.max(1, i / 2);
            switch (direction) {
                case RIGHT -> graphics.fill(x - i - 1, y - half, x - i, y + half + 1, color);
                case LEFT -> graphics.fill(x + i, y - half, x + i + 1, y + half + 1, color);
                case DOWN -> graphics.fill(x - half, y - i - 1, x + half + 1, y - i, color);
                case UP -> graphics.fill(x - half, y + i, x + half + 1, y + i + 1, color);
            }
        }
    }

    private void drawH(GuiGraphicsExtractor graphics, int x1, int x2, int y, int color) {
        int half = scaledPx(1.0);
        // Lines are 2 * half + 1 pixels thick. The +1 on the larger end makes the span include
        // both endpoints, whichever order they come in.
        graphics.fill(Math.min(x1, x2), y - half, Math.max(x1, x2) + 1, y + half + 1, color);
    }

    private void drawV(GuiGraphicsExtractor graphics, int x, int y1, int y2, int color) {
        int half = scaledPx(1.0);
        graphics.fill(x - half, Math.min(y1, y2), x + half + 1, Math.max(y1, y2) + 1, color);
    }

    SkillNode nodeAt(int sw, int sh, SkillTreeDefinition tree, double mouseX, double mouseY) {
        if (tree == null) {
            return null;
        }
        // Copied to an array so the scan can run in reverse draw order.
        SkillNode[] nodes = tree.nodes.values().toArray(SkillNode[]::new);
        for (int i = nodes.length - 1; i >= 0; i--) {
            if (nodeRect(sw, sh, nodes[i]).contains(mouseX, mouseY)) {
                return nodes[i];
            }
        }
        return null;
    }

    SkillEdge edgeAt(int sw, int sh, SkillTreeDefinition tree, double mouseX, double mouseY) {
        if (tree == null) {
            return null;
        }
        // Returns the first edge in list order that is near the mouse. Only the three segments are
        // tested, not the cap or the arrow.
        for (SkillEdge edge : tree.edges) {
            SkillNode from = tree.nodes.get(edge.from());
            SkillNode to = tree.nodes.get(edge.to());
            if (from == null || to == null) {
                continue;
            }
            EdgePath path = edgePath(nodeRect(sw, sh, from), nodeRect(sw, sh, to));
            if (path.horizontalFirst()) {
                if (nearSegment(mouseX, mouseY, path.x1(), path.y1(), path.mid(), path.y1())
                        || nearSegment(mouseX, mouseY, path.mid(), path.y1(), path.mid(), path.y2())
                        || nearSegment(mouseX, mouseY, path.mid(), path.y2(), path.x2(), path.y2())) {
                    return edge;
                }
            } else if (nearSegment(mouseX, mouseY, path.x1(), path.y1(), path.x1(), path.mid())
                    || nearSegment(mouseX, mouseY, path.x1(), path.mid(), path.x2(), path.mid())
                    || nearSegment(mouseX, mouseY, path.x2(), path.mid(), path.x2(), path.y2())) {
                return edge;
            }
        }
        return null;
    }

    /**
     * Handles only axis-aligned segments. The hit tolerance is 5 pixels at zoom 1 and never below
     * 2.
     */
    private boolean nearSegment(double px, double py, double x1, double y1, double x2, double y2) {
        double tolerance = Math.max(2.0, 5.0 * zoom);
        // Segments with equal y values count as horizontal, and any other segment counts as
        // vertical at x1. This matches how edgeAt passes segments in.
        if (Math.abs(y1 - y2) < 0.1) {
            return px >= Math.min(x1, x2) - tolerance && px <= Math.max(x1, x2) + tolerance
                    && Math.abs(py - y1) <= tolerance;
        }
        return py >= Math.min(y1, y2) - tolerance && py <= Math.max(y1, y2) + tolerance
                && Math.abs(px - x1) <= tolerance;
    }

    void pan(double dx, double dy) {
        panX += dx;
        panY += dy;
    }

    // Zooms while keeping the world point under the mouse in place
    void zoomAt(int sw, int sh, double mouseX, double mouseY, double scrollY) {
        double oldZoom = zoom;
        // Each scroll unit multiplies zoom by 1.12, and negative scroll zooms out.
        double factor = Math.pow(1.12, scrollY);
        zoom = clamp(zoom * factor, MIN_ZOOM, MAX_ZOOM);
        // At a clamp limit zoom does not change, so the pan is left alone.
        if (Math.abs(zoom - oldZoom) < 0.000001) {
            return;
        }
        double centerX = sw / 2.0;
        double centerY = (TOP + sh) / 2.0;
        // Finds the world point under the cursor at the old zoom, then solves for the pan that
        // puts it back under the cursor. Example: with the mouse 100 pixels right of center, pan 0
        // and zoom going from 1 to 2, worldX is 100 and panX becomes -100.
        double worldX = (mouseX - centerX - panX) / oldZoom;
        double worldY = (mouseY - centerY - panY) / oldZoom;
        panX = mouseX - centerX - worldX * zoom;
        panY = mouseY - centerY - worldY * zoom;
    }

    int gridXAt(int sw, double mouseX) {
        // Inverts the center mapping from nodeRect, then rounds to the nearest cell, so any point
        // within half a cell snaps to it.
        double world = (mouseX - sw / 2.0 - panX) / zoom;
        return (int) Math.round(world / GRID);
    }

    int gridYAt(int sh, double mouseY) {
        double world = (mouseY - (TOP + sh) / 2.0 - panY) / zoom;
        return (int) Math.round(world / GRID);
    }

    void moveNodeToMouse(int sw, int sh, SkillNode node, double mouseX, double mouseY) {
        // Mutates the node directly. No check is made for another node already in that cell.
        node.gridX = gridXAt(sw, mouseX);
        node.gridY = gridYAt(sh, mouseY);
    }

    void center(int sw, int sh, SkillTreeDefinition tree) {
        if (tree == null || tree.nodes.isEmpty()) {
            panX = 0;
            panY = 0;
            return;
        }
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (SkillNode node : tree.nodes.values()) {
            // Bounds include half a node on each side, so the whole frames are centered, not just
            // their centers.
            double x = node.gridX * GRID;
            double y = node.gridY * GRID;
            minX = Math.min(minX, x - NODE_SIZE / 2.0);
            maxX = Math.max(maxX, x + NODE_SIZE / 2.0);
            minY = Math.min(minY, y - NODE_SIZE / 2.0);
            maxY = Math.max(maxY, y + NODE_SIZE / 2.0);
        }
        double cx = (minX + maxX) / 2.0;
        double cy = (minY + maxY) / 2.0;
        // Puts the bounds center at the view center without changing zoom. Example: nodes at gridX
        // 0 and 4 give bounds -22..150 and cx 64, so panX is -64 at zoom 1.
        panX = -cx * zoom;
        panY = -cy * zoom;
    }

    private Rect nodeRect(int sw, int sh, SkillNode node) {
        double centerX = sw / 2.0 + panX + node.gridX * GRID * zoom;
        double centerY = (TOP + sh) / 2.0 + panY + node.gridY * GRID * zoom;
        // The size is rounded once and reused for both sides, so nodes stay square. It is at least
        // 1 pixel.
        int width = Math.max(1, (int) Math.round(NODE_SIZE * zoom));
        int height = width;
        int left = (int) Math.round(centerX - width / 2.0);
        int top = (int) Math.round(centerY - height / 2.0);
        return new Rect(left, top, left + width, top + height);
    }

    private int scaledPx(double basePixels) {
        // Scales a pixel size by zoom and keeps it at least 1, so thin lines never vanish.
        // Example: 1.0 at zoom 0.35 gives 1, and at zoom 2.5 Math.round(2.5) gives 3.
        return Math.max(1, (int) Math.round(basePixels * zoom));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The direction the edge travels into the target, which is also the way the arrow points.
     */
    private enum Direction {
        RIGHT,
        LEFT,
        DOWN,
        UP
    }

    /**
     * x1,y1 is where the edge leaves the source and x2,y2 is where it reaches the target. mid is
     * the x of the vertical leg when horizontalFirst is true, otherwise the y of the horizontal
     * leg.
     */
    private record EdgePath(int x1, int y1, int x2, int y2, int mid, boolean horizontalFirst, Direction direction) {
    }

    private record Rect(int left, int top, int right, int bottom) {
        /**
         * The test includes the right and bottom edges, one pixel beyond the area that fill
         * covers.
         */
        boolean contains(double x, double y) {
            return x >= left && x <= right && y >= top && y <= bottom;
        }
    }
}
