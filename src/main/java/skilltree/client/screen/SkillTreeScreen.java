/*
 * Draws one skill tree from the client's collection on a pannable, zoomable canvas. In view mode a
 * player buys nodes; in edit mode the same screen edits nodes, links, trees, XP settings and
 * backgrounds. Edits change the collection from SkillTreeClientState in place, and sendSave then
 * validates the whole collection, stores the validated copy and sends it to the server as chunked
 * JSON. The modal field selects the open dialog: opening one sets the field and calls
 * rebuildWidgets, which reruns init and buildModalWidgets so the edit boxes match that dialog.
 * Picker lists are drawn and hit-tested by hand from layout records recomputed on every call, and
 * typed text survives rebuilds through the draft fields.
 */
package skilltree.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Blocks;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

import skilltree.client.SkillTreeClientState;
import skilltree.effect.SkillEffectRuntime;
import skilltree.model.SkillEdge;
import skilltree.model.SkillEffectCatalog;
import skilltree.model.SkillNode;
import skilltree.model.SkillOperation;
import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeDefinition;
import skilltree.model.SkillTreeIconReference;
import skilltree.model.SkillTreeJson;
import skilltree.model.SkillTreePack;
import skilltree.model.SkillTreePackJson;
import skilltree.model.SkillTreeValidator;
import skilltree.network.SaveSkillTreesChunkPayload;
import skilltree.network.SaveSkillTreesStartPayload;
import skilltree.network.SkillTreeTransferUtil;
import skilltree.network.UnlockSkillNodePayload;
import skilltree.progression.PlayerSkillProgress;
import skilltree.progression.SkillUnlockRules;

public final class SkillTreeScreen extends Screen {
    /**
     * Context menu width; each row is CONTEXT_ROW tall and the menu adds 2 px of padding above and
     * below, so a menu with n rows is n * 20 + 4 px high. Rendering, hit-testing and clamping all
     * use this same formula.
     */
    private static final int CONTEXT_W = 126;
    private static final int CONTEXT_ROW = 20;
    /**
     * Row heights and visible-row caps for the three hand-drawn picker lists. Each layout method
     * shows at most the MAX_VISIBLE count, fewer if the panel height or the number of entries is
     * smaller, and never fewer than one row.
     */
    private static final int EFFECT_PICKER_ROW = 18;
    private static final int EFFECT_PICKER_MAX_VISIBLE = 7;
    private static final int ICON_PICKER_ROW = 22;
    private static final int ICON_PICKER_MAX_VISIBLE = 7;
    private static final int BACKGROUND_PICKER_ROW = 22;
    private static final int BACKGROUND_PICKER_MAX_VISIBLE = 7;

    // Vanilla Minecraft UI palette, flat and neutral.
    private static final int UI_PANEL = 0xFFC6C6C6;
    private static final int UI_PANEL_INNER = 0xFFB8B8B8;
    private static final int UI_LIGHT = 0xFFFFFFFF;
    private static final int UI_DARK = 0xFF373737;
    private static final int UI_MID_DARK = 0xFF555555;
    private static final int UI_TEXT = 0xFF3F3F3F;
    private static final int UI_TEXT_DIM = 0xFF5F5F5F;
    private static final int UI_LIST = 0xFFB8B8B8;
    private static final int UI_LIST_HOVER = 0xFFD0D0D0;
    private static final int UI_LIST_SELECTED = 0xFF707070;
    /**
     * Scrollbar width in pixels; ScrollbarMetrics.contains widens the hit area by 2 px on each
     * side so the thin bar is easier to grab.
     */
    private static final int SCROLLBAR_W = 7;

    /**
     * Owns the pan and zoom state and converts between screen and grid coordinates for hit-tests,
     * dragging and node creation.
     */
    private final SkillTreeCanvas canvas = new SkillTreeCanvas();
    /**
     * True while the editor is active. The toggle button exists only when
     * SkillTreeClientState.canEdit() is true, and init reads this flag to choose between the
     * editor tool row and the view-mode header.
     */
    private boolean editing;
    private String currentTreeId;
    /**
     * Node id picked as the link source by the first Shift+RMB, or null when no link is in
     * progress. It is cleared on tree switch, server sync, edit toggle and deletion of that node,
     * so it never outlives its node.
     */
    private String connectionStart;
    /**
     * Id of the node held by the left mouse in edit mode. draggingChanged records whether its grid
     * cell really changed, so releasing the mouse only sends a save after an actual move.
     */
    private String draggingNodeId;
    private boolean draggingChanged;
    /**
     * Set when the left button goes down on empty canvas; mouseDragged then pans the canvas until
     * the button is released.
     */
    private boolean panning;
    private ContextMenu contextMenu;

    /**
     * Active dialog; NONE means the canvas and header buttons get input, and every other value
     * routes clicks, scrolling and rendering through the dialog code.
     */
    private Modal modal = Modal.NONE;
    /**
     * Grid cell where a new node will be placed. For edits these hold the node's own cell but are
     * read only when modalNodeId is null.
     */
    private int pendingGridX;
    private int pendingGridY;
    /**
     * Id of the node being edited, or null when the node dialog creates a new node; this also
     * picks the dialog title and the Create/Save label.
     */
    private String modalNodeId;
    /**
     * Position in SkillEffectCatalog.all(), not an effect id. It is reset to 0 for a new node and
     * set from indexOfEffect for an existing one.
     */
    private int effectIndex;
    /**
     * Index of the first visible entry in effectPickerRows, where category headers count as rows
     * too.
     */
    private int effectScroll;
    private boolean effectPickerOpen;
    private String effectSearchDraft = "";
    private int iconScroll;
    private boolean iconPickerOpen;
    private String iconSearchDraft = "";
    private String nodeNameDraft = "";
    private String nodeDescriptionDraft = "";
    /**
     * The three icon drafts: a registry reference (item, effect or potion), or a Base64 PNG
     * together with its file name. The pickers keep only one kind set, because choosing a list
     * entry clears the PNG pair and importing an image clears the reference.
     */
    private String nodeIconItemDraft = "";
    private String nodeIconImagePngDraft = "";
    private String nodeIconImageNameDraft = "";
    /**
     * Value and cost stay as raw text until saveNodeModal parses them, so half-typed input
     * survives widget rebuilds.
     */
    private String nodeValueDraft = "1";
    private String nodeCostDraft = "1";
    private SkillOperation operation = SkillOperation.FLAT;
    /**
     * Node id the unlock confirmation refers to. confirmUnlock looks it up again, so a node
     * removed meanwhile only closes the dialog.
     */
    private String pendingUnlockNodeId;
    /**
     * Sorted cache of every icon choice, built on first use by ensureIconChoices and never rebuilt
     * while this screen exists.
     */
    private List<IconChoice> iconChoices;
    private int backgroundScroll;
    private String backgroundSearchDraft = "";
    /**
     * Sorted cache of selectable background blocks, built on first use by ensureBlockChoices.
     */
    private List<BlockChoice> blockChoices;
    /**
     * Which scrollbar the left mouse is dragging. scrollbarGrabOffset is the distance from the
     * thumb top to the cursor when the drag began, so the thumb stays under the same point of the
     * cursor.
     */
    private ScrollbarDrag scrollbarDrag = ScrollbarDrag.NONE;
    private double scrollbarGrabOffset;
    /**
     * Widgets of the current dialog. They are recreated on every rebuild, and closeModal sets them
     * to null so the next dialog does not pick up their old text.
     */
    private EditBox valueBox;
    private EditBox costBox;
    private EditBox nameBox;
    private EditBox xpBox;
    private EditBox xpIncreaseBox;
    private EditBox nodeNameBox;
    private EditBox nodeDescriptionBox;
    private EditBox effectSearchBox;
    private EditBox iconSearchBox;
    private EditBox backgroundSearchBox;
    private Button effectButton;
    private Button iconButton;
    private Button operationButton;
    /**
     * Short message shown under the header until statusUntil, a System.currentTimeMillis()
     * timestamp, with statusColor as its text color.
     */
    private String statusMessage;
    private long statusUntil;
    private int statusColor = 0xFF8A6B00;

    /**
     * Starts on the collection's default tree; init runs ensureCurrentTree, which falls back to
     * another tree if that id is missing.
     */
    public SkillTreeScreen() {
        super(Component.literal("Skill Trees"));
        currentTreeId = SkillTreeClientState.collection().defaultTreeId;
    }

    @Override
    protected void init() {
        // Runs before the buttons are built so the tree-name button shows a tree that really
        // exists.
        ensureCurrentTree();
        // Header and tool buttons exist only with no dialog open; while a dialog is open only its
        // own widgets are clickable.
        if (modal == Modal.NONE) {
            int navGap = 4;
            int arrowW = 22;
            // The name button is kept between 80 and 180 px wide. Example: width 320 gives 320 -
            // 12 - 44 - 8 = 256, capped to 180; the group is 22 + 4 + 180 + 4 + 22 = 232 wide, so
            // navX = (320 - 232) / 2 = 44.
            int navNameW = Math.max(80, Math.min(180, width - 12 - arrowW * 2 - navGap * 2));
            int navGroupW = arrowW + navGap + navNameW + navGap + arrowW;
            int navX = Math.max(6, (width - navGroupW) / 2);
            addRenderableWidget(Button.builder(Component.literal("<"), b -> cycleTree(-1))
                    .bounds(navX, 36, arrowW, 20).build());
            // The middle button renames the tree in edit mode and steps to the next tree in view
            // mode.
            addRenderableWidget(Button.builder(Component.literal(treeButtonLabel()), b -> {
                        if (editing) openTreeNameModal(Modal.RENAME_TREE);
                        else cycleTree(1);
                    }).bounds(navX + arrowW + navGap, 36, navNameW, 20).build());
            addRenderableWidget(Button.builder(Component.literal(">"), b -> cycleTree(1))
                    .bounds(navX + arrowW + navGap + navNameW + navGap, 36, arrowW, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Center"), b -> canvas.center(width, height, currentTree()))
                    .bounds(6, 62, 62, 20).build());

            if (SkillTreeClientState.canEdit()) {
                int editW = 80;
                // Switching mode drops the link source, the menu and any dialog, then rebuilds so
                // the header shows the right tools and label.
                addRenderableWidget(Button.builder(Component.literal(editing ? "View Mode" : "Edit Tree"), b -> {
                            editing = !editing;
                            connectionStart = null;
                            contextMenu = null;
                            closeModal();
                            rebuildWidgets();
                        })
                        .bounds(Math.max(6, width - editW - 8), 8, editW, 20).build());
            }

            if (editing) {
                // The editor tools share one row, so they must stay clear of
                // the centered navigation group.  On narrow GUI scales all
                // actions are kept with compact labels.
                int toolsX = 72;
                // When the six preferred widths (330 px plus 5 gaps of 4, 350 px in all) don't
                // fit, every button gets an equal share and the last takes the remainder. Example:
                // width 300 gives available 222, so each = (222 - 20) / 6 = 33 and the last gets
                // 222 - 20 - 165 = 37.
                int available = Math.max(70, width - toolsX - 6);
                int gap = 4;
                int[] preferred = {48, 48, 54, 74, 48, 58};
                int preferredTotal = gap * (preferred.length - 1);
                for (int value : preferred) preferredTotal += value;
                int[] widths = preferred.clone();
                if (available < preferredTotal) {
                    int each = Math.max(12, (available - gap * (widths.length - 1)) / widths.length);
                    for (int i = 0; i < widths.length - 1; i++) widths[i] = each;
                    widths[widths.length - 1] = Math.max(12, available - gap * (widths.length - 1) - each * (widths.length - 1));
                }
                // Compact labels are used exactly when the widths were shrunk, so short text goes
                // with the narrow buttons.
                boolean compactTools = available < preferredTotal;
                String addLabel = compactTools ? "+" : "+ Tree";
                String removeLabel = compactTools ? "-" : "- Tree";
                String xpLabel = compactTools ? "XP" : "XP / SP";
                String backgroundLabel = compactTools ? "BG" : "Background";
                String saveLabel = compactTools ? "Sav" : "Save";
                String exportLabel = compactTools ? "Exp" : "Export";

                // tx moves right by each button's width plus the gap, so the buttons follow each
                // other left to right.
                int tx = toolsX;
                addRenderableWidget(Button.builder(Component.literal(addLabel), b -> openTreeNameModal(Modal.NEW_TREE))
                        .bounds(tx, 62, widths[0], 20).build()); tx += widths[0] + gap;
                addRenderableWidget(Button.builder(Component.literal(removeLabel), b -> openDeleteTreeModal())
                        .bounds(tx, 62, widths[1], 20).build()); tx += widths[1] + gap;
                addRenderableWidget(Button.builder(Component.literal(xpLabel), b -> openXpModal())
                        .bounds(tx, 62, widths[2], 20).build()); tx += widths[2] + gap;
                addRenderableWidget(Button.builder(Component.literal(backgroundLabel), b -> openBackgroundModal())
                        .bounds(tx, 62, widths[3], 20).build()); tx += widths[3] + gap;
                addRenderableWidget(Button.builder(Component.literal(saveLabel), b -> saveCurrentTreeToLibrary())
                        .bounds(tx, 62, widths[4], 20).build()); tx += widths[4] + gap;
                addRenderableWidget(Button.builder(Component.literal(exportLabel), b -> exportCurrentTree())
                        .bounds(tx, 62, widths[5], 20).build());
            }
        }
        // Always called; when modal is NONE none of its branches match and it adds nothing.
        buildModalWidgets();
    }

    /**
     * Creates the input widgets of the open dialog, placed relative to the panel from modalLayout,
     * which rendering and click handling compute the same way. Picker views get only a search box,
     * because their lists are drawn and hit-tested by hand.
     */
    private void buildModalWidgets() {
        ModalLayout layout = modalLayout();
        int panelX = layout.x();
        int panelY = layout.y();
        int panelW = layout.width();
        if (modal == Modal.BACKGROUND) {
            int searchX = panelX + 14;
            int searchW = Math.max(80, panelW - 28);
            backgroundSearchBox = new EditBox(font, searchX, panelY + 28, searchW, 20, null, Component.literal("Search blocks"));
            backgroundSearchBox.setValue(backgroundSearchDraft);
            backgroundSearchBox.setMaxLength(64);
            // Each keystroke stores the query and resets the scroll to the top, because
            // filteredBlockChoices reads the draft on every frame and the old offset may no longer
            // fit the shorter list.
            backgroundSearchBox.setResponder(value -> {
                backgroundSearchDraft = value;
                backgroundScroll = 0;
            });
            addRenderableWidget(backgroundSearchBox);
            return;
        }
        if (modal == Modal.NODE) {
            // While a picker is open the node form is not built at all. The form boxes are
            // recreated from the drafts when the picker closes, which is why the drafts are
            // captured before it opens.
            if (effectPickerOpen) {
                int searchX = panelX + 14;
                int searchW = Math.max(80, panelW - 28);
                effectSearchBox = new EditBox(font, searchX, panelY + 28, searchW, 20, null, Component.literal("Search effects"));
                effectSearchBox.setValue(effectSearchDraft);
                effectSearchBox.setMaxLength(64);
                effectSearchBox.setResponder(value -> {
                    effectSearchDraft = value;
                    effectScroll = 0;
                });
                addRenderableWidget(effectSearchBox);
                return;
            }
            if (iconPickerOpen) {
                int searchX = panelX + 14;
                int searchW = Math.max(80, panelW - 28);
                iconSearchBox = new EditBox(font, searchX, panelY + 28, searchW, 20, null, Component.literal("Search icons"));
                iconSearchBox.setValue(iconSearchDraft);
                iconSearchBox.setMaxLength(64);
                iconSearchBox.setResponder(value -> {
                    iconSearchDraft = value;
                    iconScroll = 0;
                });
                addRenderableWidget(iconSearchBox);
                return;
            }

            int margin = 16;
            int gap = 12;
            // Two equal columns with 16 px margins and a 12 px gap. Example: a 390 px panel gives
            // colW = (390 - 32 - 12) / 2 = 173, the left column at panelX + 16 and the right at
            // panelX + 201.
            int colW = Math.max(18, (panelW - margin * 2 - gap) / 2);
            int leftX = panelX + margin;
            int rightX = leftX + colW + gap;

            // Two columns: name, description and icon on the left; effect,
            // operation, value and cost on the right. Text typed into the boxes being replaced
            // is kept.
            captureNodeDrafts();
            nodeNameBox = new EditBox(font, leftX, panelY + 40, colW, 20, null, Component.literal("Node name"));
            nodeNameBox.setValue(nodeNameDraft);
            // The box limits input to the validator's maximum; saveNodeModal checks the trimmed
            // length again before storing it.
            nodeNameBox.setMaxLength(SkillTreeValidator.MAX_NODE_NAME_LENGTH);
            addRenderableWidget(nodeNameBox);
            nodeDescriptionBox = new EditBox(font, leftX, panelY + 78, colW, 20, null, Component.literal("Description"));
            nodeDescriptionBox.setValue(nodeDescriptionDraft);
            nodeDescriptionBox.setMaxLength(SkillTreeValidator.MAX_NODE_DESCRIPTION_LENGTH);
            addRenderableWidget(nodeDescriptionBox);
            iconButton = Button.builder(Component.literal(iconButtonText()), b -> openIconPicker())
                    .bounds(leftX, panelY + 116, colW, 20).build();
            addRenderableWidget(iconButton);

            effectButton = Button.builder(Component.literal(effectButtonText()), b -> openEffectPicker())
                    .bounds(rightX, panelY + 40, colW, 20).build();
            addRenderableWidget(effectButton);
            // The button only toggles FLAT and PERCENT when the selected effect allows percent;
            // otherwise the click does nothing and the operation stays as it is.
            operationButton = Button.builder(Component.literal(operationButtonText()), b -> {
                        SkillEffectCatalog.Effect effect = SkillEffectCatalog.all().get(effectIndex);
                        if (effect.percentAllowed()) {
                            operation = operation == SkillOperation.FLAT ? SkillOperation.PERCENT : SkillOperation.FLAT;
                            operationButton.setMessage(Component.literal(operationButtonText()));
                        }
                    })
                    .bounds(rightX, panelY + 78, colW, 20).build();
            addRenderableWidget(operationButton);
            // Value and cost are plain text boxes; text that does not parse as a number is
            // reported by saveNodeModal rather than blocked while typing.
            valueBox = new EditBox(font, rightX, panelY + 116, colW, 20, null, Component.literal("Value"));
            valueBox.setValue(nodeValueDraft);
            valueBox.setMaxLength(32);
            addRenderableWidget(valueBox);
            costBox = new EditBox(font, rightX, panelY + 154, colW, 20, null, Component.literal("Cost"));
            costBox.setValue(nodeCostDraft);
            costBox.setMaxLength(10);
            addRenderableWidget(costBox);
            addCenteredModalActions(panelX, panelY + 184, panelW, modalNodeId == null ? "Create" : "Save", this::saveNodeModal,
                    "Cancel", this::closeModalAndRebuild);
        } else if (modal == Modal.NEW_TREE || modal == Modal.RENAME_TREE) {
            int inputX = panelX + 20;
            int inputW = Math.max(60, panelW - 40);
            // Reads the text of the box being replaced so a rebuild, such as a resize, keeps what
            // the user typed. Only when there is no earlier box does a rename start with the
            // current name; a new tree starts empty.
            String typedName = nameBox == null ? null : nameBox.getValue();
            nameBox = new EditBox(font, inputX, panelY + 40, inputW, 20, null, Component.literal("Tree name"));
            nameBox.setMaxLength(SkillTreeValidator.MAX_NAME_LENGTH);
            if (typedName != null) nameBox.setValue(typedName);
            else if (modal == Modal.RENAME_TREE && currentTree() != null) nameBox.setValue(currentTree().name);
            addRenderableWidget(nameBox);
            addCenteredModalActions(panelX, panelY + 76, panelW, modal == Modal.NEW_TREE ? "Create" : "Rename", this::saveTreeNameModal,
                    "Cancel", this::closeModalAndRebuild);
        } else if (modal == Modal.XP) {
            // Labels take half the panel width, clamped to 90–132 px, and the inputs fill the
            // rest. Example: a 320 px panel gives labelW 132, inputX = panelX + 148 and inputW =
            // 320 - 16 - 148 = 156.
            int labelW = Math.min(132, Math.max(90, panelW / 2));
            int inputX = panelX + 16 + labelW;
            int inputW = Math.max(28, panelX + panelW - 16 - inputX);
            String typedXp = xpBox == null ? null : xpBox.getValue();
            String typedIncrease = xpIncreaseBox == null ? null : xpIncreaseBox.getValue();
            xpBox = new EditBox(font, inputX, panelY + 38, inputW, 20, null, Component.literal("Base XP per skill point"));
            // Text typed into the boxes being replaced is kept. Otherwise defaults of 100 and 0
            // are shown when there is no current tree.
            xpBox.setValue(typedXp != null ? typedXp : Integer.toString(currentTree() == null ? 100 : currentTree().xpPerSkillPoint));
            xpBox.setMaxLength(10);
            addRenderableWidget(xpBox);

            xpIncreaseBox = new EditBox(font, inputX, panelY + 68, inputW, 20, null, Component.literal("Extra XP per earned SP"));
            xpIncreaseBox.setValue(typedIncrease != null ? typedIncrease : Integer.toString(currentTree() == null ? 0 : currentTree().extraXpPerSkillPoint));
            xpIncreaseBox.setMaxLength(10);
            addRenderableWidget(xpIncreaseBox);
            addCenteredModalActions(panelX, panelY + 116, panelW, "Save", this::saveXpModal, "Cancel", this::closeModalAndRebuild);
        } else if (modal == Modal.DELETE_TREE) {
            // The delete and unlock dialogs only need their two buttons; their text is drawn by
            // renderModalLabels.
            addCenteredModalActions(panelX, panelY + 72, panelW, "Delete", this::confirmDeleteTree, "Cancel",
                    this::closeModalAndRebuild);
        } else if (modal == Modal.CONFIRM_UNLOCK) {
            addCenteredModalActions(panelX, panelY + 104, panelW, "Unlock", this::confirmUnlock, "Cancel",
                    this::closeModalAndRebuild);
        }
    }

    /**
     * Centers two equal buttons with an 8 px gap; each is between 28 and 88 px wide. Example:
     * panelW 270 gives available 230, buttonW = min(88, 111) = 88, total 184, so the pair starts
     * at panelX + 43.
     */
    private void addCenteredModalActions(int panelX, int y, int panelW, String leftText, Runnable leftAction,
                                         String rightText, Runnable rightAction) {
        int gap = 8;
        int available = Math.max(64, panelW - 40);
        int buttonW = Math.min(88, Math.max(28, (available - gap) / 2));
        int total = buttonW * 2 + gap;
        int x = panelX + (panelW - total) / 2;
        addRenderableWidget(Button.builder(Component.literal(leftText), b -> leftAction.run())
                .bounds(x, y, buttonW, 20).build());
        addRenderableWidget(Button.builder(Component.literal(rightText), b -> rightAction.run())
                .bounds(x + buttonW + gap, y, buttonW, 20).build());
    }

    /**
     * Depends only on the dialog kind, the picker flags and the screen size, so widget building,
     * rendering and hit-testing all get the same rectangle. Example: the node form on a 300×200
     * screen gets panelW = min(390, 288) = 288 and panelH = min(216, 188) = 188, placed at (6, 6).
     */
    private ModalLayout modalLayout() {
        // Pickers use a taller panel clamped to the screen height so their
        // search fields, lists, scrollbars and pinned actions stay inside it.
        boolean pickerOpen = effectPickerOpen || iconPickerOpen;
        int preferredW;
        int panelH;
        if (modal == Modal.BACKGROUND) {
            preferredW = 350;
            panelH = Math.max(110, Math.min(240, height - 16));
        } else if (modal == Modal.NODE && pickerOpen) {
            preferredW = 330;
            panelH = Math.max(110, Math.min(230, height - 16));
        } else if (modal == Modal.NODE) {
            preferredW = 390;
            panelH = 216;
        } else if (modal == Modal.CONFIRM_UNLOCK) {
            preferredW = 330;
            panelH = 136;
        } else if (modal == Modal.XP) {
            preferredW = 320;
            panelH = 154;
        } else {
            preferredW = 270;
            panelH = 108;
        }
        int panelW = Math.min(preferredW, Math.max(80, width - 12));
        panelH = Math.min(panelH, Math.max(100, height - 12));
        int panelX = (width - panelW) / 2;
        int panelY = Math.max(6, (height - panelH) / 2);
        return new ModalLayout(panelX, panelY, panelW, panelH);
    }

    /**
     * Order matters: the grey fill, then the canvas, then the header band painted again over the
     * canvas so panned nodes never show behind the buttons, then the two separator lines, and the
     * dialog dimming last so it covers everything below.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, UI_PANEL);
        canvas.render(graphics, font, width, height, currentTree(), connectionStart, editing,
                SkillTreeClientState.progress());
        graphics.fill(0, 0, width, SkillTreeCanvas.TOP, UI_PANEL);
        graphics.fill(0, 88, width, 89, UI_LIGHT);
        graphics.fill(0, 89, width, 90, UI_MID_DARK);
        renderModalBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Renders the widgets retained as Screen children.
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Overlays drawn after super appear on top of the buttons; the hint line at the bottom
        // changes with the mode.
        String mode = editing ? "EDITOR" : "VIEW";
        graphics.text(font, Component.literal(mode).getVisualOrderText(), 8, 10, editing ? 0xFF8A6200 : UI_TEXT_DIM, false);
        if (!editing) {
            renderProgressHeader(graphics);
            graphics.text(font, Component.literal("LMB unlock • Drag empty space to pan • Wheel zoom").getVisualOrderText(),
                    8, height - 14, 0xFFE0E0E0, false);
        } else {
            graphics.text(font, Component.literal("RMB create/menu • Shift+RMB source → target toggles link • LMB drag / pan • Wheel zoom").getVisualOrderText(),
                    8, height - 14, 0xFFE0E0E0, false);
        }
        // The message stays visible until statusUntil passes; flash sets that time.
        if (statusMessage != null && System.currentTimeMillis() < statusUntil) {
            drawCenteredTextNoShadow(graphics, Component.literal(statusMessage), width / 2, 98, statusColor);
        }
        // The hover panel appears only when no dialog or menu covers the canvas and the cursor is
        // below the header band.
        if (modal == Modal.NONE && contextMenu == null && mouseY >= SkillTreeCanvas.TOP) {
            renderNodeInfoPanel(graphics, mouseX, mouseY);
        }
        renderContextMenu(graphics, mouseX, mouseY);
        renderModalLabels(graphics);
        renderEffectPicker(graphics, mouseX, mouseY);
        renderIconPicker(graphics, mouseX, mouseY);
        renderBackgroundPicker(graphics, mouseX, mouseY);
    }


    /**
     * Finds the node under the cursor and builds up to three description lines, the effect amount,
     * the cost, prerequisite info and a status line. In view mode the status checks follow the
     * same order as openUnlockConfirmation, so the label shows what a click on the node will do.
     */
    private void renderNodeInfoPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        SkillTreeDefinition tree = currentTree();
        if (tree == null) return;
        SkillNode node = canvas.nodeAt(width, height, tree, mouseX, mouseY);
        if (node == null) return;

        SkillEffectCatalog.Effect effect = SkillEffectCatalog.byId(node.effectId);
        String effectName = effect == null ? node.effectId : effect.displayName();
        String title = node.displayName(effectName);
        String fallbackDescription = effect == null ? "" : effect.description();
        String description = node.displayDescription(fallbackDescription);
        int panelW = Math.min(248, Math.max(120, width - 16));
        int wrapW = Math.max(60, panelW - 20);
        List<String> detailLines = new ArrayList<>();
        if (!description.isBlank()) addWrappedLimited(detailLines, description, wrapW, 3);
        detailLines.add("Effect: " + effectName + " " + nodeAmountText(node));
        detailLines.add("Cost: " + node.skillPointCost + " SP");
        if (node.starter) detailLines.add("Starter node • no prerequisite");
        else {
            // Counts edges that end at this node; the text shown says any one of these
            // prerequisites is required.
            long parentCount = tree.edges.stream().filter(edge -> edge.to().equals(node.id)).count();
            if (parentCount > 0) {
                detailLines.add("Requires any 1 of " + parentCount + " prerequisite" + (parentCount == 1 ? "" : "s"));
            } else {
                detailLines.add("No incoming prerequisite • locked until connected");
            }
        }
        String behavior = effectBehaviorText(node);
        // The behavior lines are hidden only when the shown description is non-blank but the node
        // has no description of its own, that is, when the text came from the effect's fallback.
        if (!behavior.isEmpty() && (description.isBlank() || (node.description != null && !node.description.isBlank()))) {
            addWrappedLimited(detailLines, behavior, wrapW, 2);
        }

        String status;
        int statusColor = UI_TEXT_DIM;
        if (editing) {
            status = "Editor • RMB for node actions";
            statusColor = 0xFF8A6200;
        } else {
            PlayerSkillProgress progress = SkillTreeClientState.progress();
            boolean unlocked = progress.isUnlocked(tree.id, node.id);
            boolean supported = effect != null && effect.runtimeSupported();
            boolean prereqs = SkillUnlockRules.prerequisitesMet(tree, node, progress);
            if (unlocked) {
                status = "Unlocked";
                statusColor = 0xFF2F7D45; // solid green
            } else if (!supported) {
                status = "Effect unavailable in this version";
                statusColor = 0xFFA63D3D;
            } else if (!prereqs) {
                status = "Locked • prerequisite required";
                statusColor = UI_TEXT_DIM;
            } else if (progress.skillPoints(tree.id) < node.skillPointCost) {
                status = "Need " + (node.skillPointCost - progress.skillPoints(tree.id)) + " more SP";
                statusColor = 0xFF9B5B1F;
            } else {
                status = "Available • LMB to purchase";
                statusColor = 0xFFFFD166;
            }
        }

        int lineH = 11;
        int iconSpace = node.hasAnyIcon() ? 24 : 0;
        // Height is 28 px for the title, 11 px per detail line and 18 px for the status. Example:
        // 5 detail lines give 28 + 55 + 18 = 101.
        int panelH = 28 + detailLines.size() * lineH + 18;
        // The panel goes on the side away from the cursor. If it would run past the bottom it
        // moves up, but never above y = 94, just below the header separator.
        int panelX = mouseX > width / 2 ? 8 : width - panelW - 8;
        int panelY = 98;
        if (panelY + panelH > height - 20) panelY = Math.max(94, height - panelH - 20);
        drawVanillaPanel(graphics, panelX, panelY, panelW, panelH);
        if (node.hasAnyIcon()) SkillTreeCanvas.renderNodeIcon(graphics, node, panelX + 8, panelY + 7, 18, 18);
        int titleX = panelX + 10 + iconSpace;
        graphics.text(font, Component.literal(fitText(title, panelW - 20 - iconSpace)).getVisualOrderText(), titleX, panelY + 9, UI_TEXT, false);
        int y = panelY + 29;
        for (String line : detailLines) {
            graphics.text(font, Component.literal(fitText(line, panelW - 20)).getVisualOrderText(), panelX + 10, y, UI_TEXT_DIM, false);
            y += lineH;
        }
        graphics.text(font, Component.literal(fitText(status, panelW - 20)).getVisualOrderText(), panelX + 10, y + 3, statusColor, false);
    }

    private void addWrappedLimited(List<String> target, String text, int maxWidth, int maxLines) {
        List<String> wrapped = wrapText(text, maxWidth);
        int count = Math.min(maxLines, wrapped.size());
        for (int i = 0; i < count; i++) {
            String line = wrapped.get(i);
            if (i == count - 1 && wrapped.size() > maxLines) {
                line = fitText(line + "…", maxWidth);
            }
            target.add(line);
        }
    }

    /**
     * Greedy word wrap on runs of whitespace, so repeated spaces collapse. A single word wider
     * than maxWidth still gets a line of its own unbroken, because a line is only ended when it
     * already holds text.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (font.width(candidate) > maxWidth && !line.isEmpty()) {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }

    private void drawCenteredTextNoShadow(GuiGraphicsExtractor graphics, Component text, int centerX, int y, int color) {
        FormattedCharSequence visual = text.getVisualOrderText();
        graphics.text(font, visual, centerX - font.width(visual) / 2, y, color, false);
    }

    /**
     * Removes characters from the end until the text plus "…" fits. When nothing fits it returns
     * "…" alone, which can still be wider than maxWidth.
     */
    private String fitText(String text, int maxWidth) {
        if (text == null) return "";
        if (font.width(text) <= maxWidth) return text;
        String suffix = "…";
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + suffix) > maxWidth) end--;
        return end <= 0 ? suffix : text.substring(0, end) + suffix;
    }

    private String nodeAmountText(SkillNode node) {
        // Values within 0.00001 of a whole number print as integers; others print with two
        // decimals and trailing zeros removed. Locale.ROOT fixes the decimal point the regexes
        // expect. Examples: 2.0 with FLAT gives "+2 flat", 0.5 with PERCENT gives "+0.5%", -1.25
        // gives "-1.25 flat".
        String number = Math.abs(node.value - Math.rint(node.value)) < 0.00001
                ? Long.toString(Math.round(node.value))
                : String.format(Locale.ROOT, "%.2f", node.value).replaceAll("0+$", "").replaceAll("\\.$", "");
        return (node.value >= 0.0 ? "+" : "") + number + (node.operation == SkillOperation.PERCENT ? "%" : " flat");
    }

    /**
     * Explains what the amount means. The two regeneration and saturation effect ids get their own
     * wording; every other id gets the generic attribute-modifier text.
     */
    private String effectBehaviorText(SkillNode node) {
        return switch (node.effectId) {
            case SkillEffectRuntime.NATURAL_REGENERATION -> node.operation == SkillOperation.PERCENT
                    ? "Adds this % of each vanilla natural-regeneration pulse"
                    : "Adds this much health to each vanilla natural-regeneration pulse";
            case SkillEffectRuntime.SATURATION -> node.operation == SkillOperation.PERCENT
                    ? "Adds this % of the saturation actually restored by food"
                    : "Adds this much saturation whenever food restores saturation";
            default -> node.operation == SkillOperation.PERCENT
                    ? "Percentage modifier uses the vanilla base attribute"
                    : "Flat additive modifier";
        };
    }

    /** Vanilla inventory-style raised button plate with crisp light/dark edges. */
    private void drawVanillaPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        // Returns early for empty sizes, and the inner fill and bevel lines are only drawn when
        // the panel is large enough for them to keep positive width and height.
        if (w <= 0 || h <= 0) return;
        graphics.fill(x, y, x + w, y + h, UI_DARK);
        if (w > 2 && h > 2) graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, UI_PANEL);
        if (w > 4 && h > 4) {
            graphics.fill(x + 2, y + 2, x + w - 2, y + 3, UI_LIGHT);
            graphics.fill(x + 2, y + 2, x + 3, y + h - 2, UI_LIGHT);
            graphics.fill(x + 2, y + h - 3, x + w - 2, y + h - 2, UI_MID_DARK);
            graphics.fill(x + w - 3, y + 2, x + w - 2, y + h - 2, UI_MID_DARK);
        }
    }

    /** Vanilla-style inset list/field: dark upper-left edge, light lower-right edge. */
    private void drawInsetList(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, UI_DARK);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, UI_LIST);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 2, UI_MID_DARK);
        graphics.fill(x + 1, y + 1, x + 2, y + h - 1, UI_MID_DARK);
        graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, UI_LIGHT);
        graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, UI_LIGHT);
    }

    /** Raised scrollbar matching vanilla list scrollbars. */
    private void drawScrollbar(GuiGraphicsExtractor graphics, ScrollbarMetrics metrics) {
        // A null metrics value means the list fits without scrolling, so nothing is drawn; the
        // thumb bevel needs a thumb taller than 2 px.
        if (metrics == null || metrics.maxScroll() <= 0) return;
        int x = metrics.x();
        graphics.fill(x, metrics.trackTop(), x + SCROLLBAR_W, metrics.trackTop() + metrics.trackHeight(), UI_DARK);
        graphics.fill(x + 1, metrics.trackTop() + 1, x + SCROLLBAR_W - 1, metrics.trackTop() + metrics.trackHeight() - 1, UI_LIST);
        int y = metrics.thumbY();
        int h = metrics.thumbHeight();
        graphics.fill(x, y, x + SCROLLBAR_W, y + h, UI_DARK);
        if (h > 2) {
            graphics.fill(x + 1, y + 1, x + SCROLLBAR_W - 1, y + h - 1, UI_PANEL);
            graphics.fill(x + 1, y + 1, x + SCROLLBAR_W - 1, y + 2, UI_LIGHT);
            graphics.fill(x + 1, y + h - 2, x + SCROLLBAR_W - 1, y + h - 1, UI_MID_DARK);
        }
    }

    /**
     * Row count and height come from contextRows with the same formula as handleContextClick, so
     * the highlighted row is the one a click will pick.
     */
    private void renderContextMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (contextMenu == null || modal != Modal.NONE) return;
        List<String> rows = contextRows();
        int h = rows.size() * CONTEXT_ROW + 4;
        drawVanillaPanel(graphics, contextMenu.x, contextMenu.y, CONTEXT_W, h);
        for (int i = 0; i < rows.size(); i++) {
            int y = contextMenu.y + 2 + i * CONTEXT_ROW;
            boolean hover = mouseX >= contextMenu.x + 2 && mouseX < contextMenu.x + CONTEXT_W - 2 && mouseY >= y && mouseY < y + CONTEXT_ROW;
            if (hover) graphics.fill(contextMenu.x + 3, y, contextMenu.x + CONTEXT_W - 3, y + CONTEXT_ROW, UI_LIST_HOVER);
            graphics.text(font, Component.literal(rows.get(i)).getVisualOrderText(), contextMenu.x + 8, y + 6, UI_TEXT, false);
        }
    }

    private void renderModalBackground(GuiGraphicsExtractor graphics) {
        if (modal == Modal.NONE) return;
        // Dims the whole screen, canvas and header, behind the dialog panel.
        graphics.fill(0, 0, width, height, 0x88000000);
        ModalLayout layout = modalLayout();
        drawVanillaPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
    }

    /**
     * Vanilla-style titles and labels: plain dark-gray text without a drop shadow.
     */
    private void renderModalLabels(GuiGraphicsExtractor graphics) {
        if (modal == Modal.NONE) return;
        ModalLayout layout = modalLayout();
        int panelX = layout.x();
        int panelY = layout.y();
        int panelW = layout.width();
        if (modal == Modal.BACKGROUND) {
            // The background picker draws its own title and labels in renderBackgroundPicker.
            return;
        }

        if (modal == Modal.NODE) {
            // Open pickers draw their own titles, so the form labels would only overlap them.
            if (effectPickerOpen || iconPickerOpen) return;
            int margin = 16;
            int gap = 12;
            int colW = Math.max(18, (panelW - margin * 2 - gap) / 2);
            int leftX = panelX + margin;
            int rightX = leftX + colW + gap;
            drawCenteredTextNoShadow(graphics, Component.literal(modalNodeId == null ? "Create Skill Node" : "Edit Skill Node"),
                    panelX + panelW / 2, panelY + 10, UI_TEXT);
            graphics.text(font, Component.literal("Name (optional)").getVisualOrderText(), leftX, panelY + 29, UI_TEXT_DIM, false);
            graphics.text(font, Component.literal("Description (optional)").getVisualOrderText(), leftX, panelY + 67, UI_TEXT_DIM, false);
            graphics.text(font, Component.literal("Icon (optional)").getVisualOrderText(), leftX, panelY + 105, UI_TEXT_DIM, false);
            graphics.text(font, Component.literal("Effect").getVisualOrderText(), rightX, panelY + 29, UI_TEXT_DIM, false);
            graphics.text(font, Component.literal("Operation").getVisualOrderText(), rightX, panelY + 67, UI_TEXT_DIM, false);
            graphics.text(font, Component.literal("Value").getVisualOrderText(), rightX, panelY + 105, UI_TEXT_DIM, false);
            graphics.text(font, Component.literal("Cost (SP)").getVisualOrderText(), rightX, panelY + 143, UI_TEXT_DIM, false);
            // A throwaway node built each frame so the canvas icon renderer can preview the chosen
            // icon; only the three icon drafts come from the dialog, and every other argument is
            // fixed.
            SkillNode previewNode = new SkillNode("preview", 0, 0,
                    SkillEffectCatalog.all().get(effectIndex).id(), operation, 1.0, 1, false, "", "",
                    nodeIconItemDraft, nodeIconImagePngDraft, nodeIconImageNameDraft);
            // Icon preview drawn over the icon button.
            SkillTreeCanvas.renderNodeIcon(graphics, previewNode, leftX + 2, panelY + 117, 18, 18);
        } else if (modal == Modal.NEW_TREE || modal == Modal.RENAME_TREE) {
            drawCenteredTextNoShadow(graphics, Component.literal(modal == Modal.NEW_TREE ? "Create Skill Tree" : "Rename Skill Tree"),
                    panelX + panelW / 2, panelY + 14, UI_TEXT);
        } else if (modal == Modal.XP) {
            // The progression title includes the tree name, shortened to leave about 100 px for
            // the prefix.
            SkillTreeDefinition progressionTree = currentTree();
            String progressionTitle = progressionTree == null ? "Progression Settings"
                    : "Progression — " + fitText(progressionTree.name, Math.max(80, panelW - 100));
            drawCenteredTextNoShadow(graphics, Component.literal(progressionTitle), panelX + panelW / 2, panelY + 12, UI_TEXT);
            graphics.text(font, Component.literal("Base XP / skill point").getVisualOrderText(), panelX + 16, panelY + 44, UI_TEXT_DIM, false);
            graphics.text(font, Component.literal("Extra XP per earned SP").getVisualOrderText(), panelX + 16, panelY + 74, UI_TEXT_DIM, false);
            graphics.text(font, Component.literal("0 = constant XP requirement").getVisualOrderText(), panelX + 16, panelY + 96, UI_TEXT_DIM, false);
        } else if (modal == Modal.DELETE_TREE) {
            drawCenteredTextNoShadow(graphics, Component.literal("Delete this skill tree?"), panelX + panelW / 2, panelY + 18, 0xFF9C2D2D);
            drawCenteredTextNoShadow(graphics, Component.literal("All of its nodes and links will be removed."), panelX + panelW / 2, panelY + 40, UI_TEXT_DIM);
        } else if (modal == Modal.CONFIRM_UNLOCK) {
            SkillTreeDefinition tree = currentTree();
            // The node is looked up by id on every frame; if it no longer exists only the panel
            // and buttons remain.
            SkillNode node = tree == null ? null : tree.nodes.get(pendingUnlockNodeId);
            if (node == null) return;
            SkillEffectCatalog.Effect effect = SkillEffectCatalog.byId(node.effectId);
            String fallback = effect == null ? node.effectId : effect.displayName();
            String title = node.displayName(fallback);
            PlayerSkillProgress progress = SkillTreeClientState.progress();
            drawCenteredTextNoShadow(graphics, Component.literal("Unlock " + fitText(title, panelW - 40) + "?"),
                    panelX + panelW / 2, panelY + 14, UI_TEXT);
            drawCenteredTextNoShadow(graphics, Component.literal(nodeAmountText(node) + " " + fallback),
                    panelX + panelW / 2, panelY + 39, UI_TEXT_DIM);
            // Shows the balance after purchase, floored at 0. Example: 5 SP and cost 2 show
            // "After: 3 SP".
            drawCenteredTextNoShadow(graphics, Component.literal("Cost: " + node.skillPointCost + " SP   •   After: "
                    + Math.max(0, progress.skillPoints(tree.id) - node.skillPointCost) + " SP"),
                    panelX + panelW / 2, panelY + 61, 0xFF8A6B00);
            drawCenteredTextNoShadow(graphics, Component.literal("Purchases cannot be respecced yet."),
                    panelX + panelW / 2, panelY + 82, UI_TEXT_DIM);
        }
    }

    /**
     * Draws the filtered effect list with category headers. contentRight stops the row fills short
     * of the scrollbar when one is shown.
     */
    private void renderEffectPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (modal != Modal.NODE || !effectPickerOpen) return;
        ModalLayout panel = modalLayout();
        EffectPickerLayout picker = effectPickerLayout();
        List<EffectPickerRow> rows = effectPickerRows();
        ScrollbarMetrics scrollbar = effectScrollbarMetrics();
        int contentRight = scrollbar == null ? picker.x() + picker.width() - 3 : scrollbar.x() - 2;
        drawCenteredTextNoShadow(graphics, Component.literal("Choose Effect"), panel.x() + panel.width() / 2, panel.y() + 8, UI_TEXT);
        graphics.text(font, Component.literal("Search").getVisualOrderText(), panel.x() + 14, panel.y() + 18, UI_TEXT_DIM, false);

        drawInsetList(graphics, picker.x(), picker.y(), picker.width(), picker.height());
        if (rows.isEmpty()) {
            drawCenteredTextNoShadow(graphics, Component.literal("No effects found"), picker.x() + picker.width() / 2, picker.y() + 9, UI_TEXT_DIM);
        } else for (int row = 0; row < picker.visibleRows(); row++) {
            int rowIndex = effectScroll + row;
            if (rowIndex >= rows.size()) break;
            EffectPickerRow entry = rows.get(rowIndex);
            int rowY = picker.y() + 2 + row * EFFECT_PICKER_ROW;
            if (entry.categoryHeader()) {
                graphics.fill(picker.x() + 2, rowY, contentRight, rowY + EFFECT_PICKER_ROW, UI_PANEL_INNER);
                graphics.fill(picker.x() + 2, rowY + EFFECT_PICKER_ROW - 1, contentRight, rowY + EFFECT_PICKER_ROW, UI_MID_DARK);
                graphics.text(font, Component.literal(entry.category()).getVisualOrderText(), picker.x() + 6, rowY + 5, 0xFF765900, false);
                continue;
            }

            SkillEffectCatalog.Effect effect = SkillEffectCatalog.all().get(entry.effectIndex());
            boolean hover = mouseX >= picker.x() + 2 && mouseX < contentRight
                    && mouseY >= rowY && mouseY < rowY + EFFECT_PICKER_ROW;
            boolean selected = entry.effectIndex() == effectIndex;
            if (selected) graphics.fill(picker.x() + 2, rowY, contentRight, rowY + EFFECT_PICKER_ROW, UI_LIST_SELECTED);
            else if (hover) graphics.fill(picker.x() + 2, rowY, contentRight, rowY + EFFECT_PICKER_ROW, UI_LIST_HOVER);
            String label = effect.displayName() + (effect.runtimeSupported() ? "" : " (future)");
            graphics.text(font, Component.literal(label).getVisualOrderText(), picker.x() + 12, rowY + 5,
                    selected ? UI_LIGHT : UI_TEXT, false);
        }
        drawScrollbar(graphics, scrollbar);
        String hint = panel.width() < 240 ? "Search • scroll/drag • click" : "Search • wheel or drag scrollbar • click to select";
        drawCenteredTextNoShadow(graphics, Component.literal(hint), panel.x() + panel.width() / 2, panel.y() + panel.height() - 14, UI_TEXT_DIM);
    }

    /**
     * Visible rows = min(7, rows that fit in the panel height minus 76, number of rows), at least
     * 1. Example: panelH 230 fits (150 - 4) / 18 = 8, capped to 7; with only 3 matching rows the
     * list shrinks to 3 × 18 + 4 = 58 px.
     */
    private EffectPickerLayout effectPickerLayout() {
        ModalLayout panel = modalLayout();
        List<EffectPickerRow> rows = effectPickerRows();
        int maxByHeight = Math.max(1, (Math.max(EFFECT_PICKER_ROW + 4, panel.height() - 76) - 4) / EFFECT_PICKER_ROW);
        int visible = Math.max(1, Math.min(Math.min(EFFECT_PICKER_MAX_VISIBLE, maxByHeight), Math.max(1, rows.size())));
        int x = panel.x() + 12;
        int y = panel.y() + 54;
        int width = Math.max(80, panel.width() - 24);
        int height = visible * EFFECT_PICKER_ROW + 4;
        return new EffectPickerLayout(x, y, width, height, visible);
    }

    /**
     * Returns null when all rows fit, so no scrollbar is drawn or grabbed. The thumb height is
     * proportional, at least 10 px. Example: 20 rows, 7 visible and trackH 124 give thumbH =
     * round(124 × 7 / 20) = 43, travel 81 and maxScroll 13; scroll 13 puts the thumb 81 px down.
     */
    private ScrollbarMetrics effectScrollbarMetrics() {
        List<EffectPickerRow> rows = effectPickerRows();
        EffectPickerLayout picker = effectPickerLayout();
        if (rows.size() <= picker.visibleRows()) return null;
        int trackX = picker.x() + picker.width() - SCROLLBAR_W - 2;
        int trackTop = picker.y() + 3;
        int trackH = Math.max(8, picker.height() - 6);
        int maxScroll = Math.max(1, rows.size() - picker.visibleRows());
        int thumbH = Math.max(10, (int) Math.round(trackH * ((double) picker.visibleRows() / rows.size())));
        int travel = Math.max(0, trackH - thumbH);
        int thumbY = trackTop + (int) Math.round(travel * ((double) effectScroll / maxScroll));
        return new ScrollbarMetrics(trackX, trackTop, trackH, thumbY, thumbH, maxScroll);
    }

    /**
     * Keeps effects whose name, id, category or description contains the lowercase query, and adds
     * a header row whenever the category differs from the previous kept effect, so grouping
     * follows catalog order. Each effect row holds its catalog index, which
     * handleEffectPickerClick stores in effectIndex.
     */
    private List<EffectPickerRow> effectPickerRows() {
        String query = effectSearchDraft == null ? "" : effectSearchDraft.trim().toLowerCase(Locale.ROOT);
        List<EffectPickerRow> rows = new ArrayList<>();
        String lastCategory = null;
        List<SkillEffectCatalog.Effect> effects = SkillEffectCatalog.all();
        for (int i = 0; i < effects.size(); i++) {
            SkillEffectCatalog.Effect effect = effects.get(i);
            if (!query.isEmpty()) {
                String haystack = (effect.displayName() + " " + effect.id() + " " + effect.category()
                        + " " + effect.description()).toLowerCase(Locale.ROOT);
                if (!haystack.contains(query)) continue;
            }
            if (!effect.category().equals(lastCategory)) {
                rows.add(EffectPickerRow.header(effect.category()));
                lastCategory = effect.category();
            }
            rows.add(EffectPickerRow.effect(effect.category(), i));
        }
        return rows;
    }

    /**
     * Drafts are captured before the rebuild replaces the form boxes. The open flag is set before
     * ensureEffectVisible because modalLayout, and with it the number of visible rows, depends on
     * it.
     */
    private void openEffectPicker() {
        captureNodeDrafts();
        effectSearchDraft = "";
        effectScroll = 0;
        effectPickerOpen = true;
        iconPickerOpen = false;
        ensureEffectVisible();
        rebuildWidgets();
    }

    /**
     * Closing clears the search box reference and scroll, then rebuilds so the node form comes
     * back from the drafts.
     */
    private void closeEffectPicker() {
        if (effectSearchBox != null) effectSearchDraft = effectSearchBox.getValue();
        effectPickerOpen = false;
        effectSearchBox = null;
        effectScroll = 0;
        rebuildWidgets();
    }

    /**
     * Scrolls as little as needed to show the selected effect. Example: selected row 12, 7 visible
     * rows and scroll 0 give scroll 6, showing rows 6 to 12; an effect filtered out of the list
     * leaves the scroll unchanged.
     */
    private void ensureEffectVisible() {
        List<EffectPickerRow> rows = effectPickerRows();
        int selectedRow = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).categoryHeader() && rows.get(i).effectIndex() == effectIndex) {
                selectedRow = i;
                break;
            }
        }
        if (selectedRow < 0) return;
        int visible = effectPickerLayout().visibleRows();
        int maxScroll = Math.max(0, rows.size() - visible);
        if (selectedRow < effectScroll) effectScroll = selectedRow;
        if (selectedRow >= effectScroll + visible) effectScroll = selectedRow - visible + 1;
        effectScroll = Math.max(0, Math.min(maxScroll, effectScroll));
    }

    /**
     * A click outside the list closes the picker and is consumed. Inside, the row is floor((y -
     * top - 2) / 18), counted from effectScroll. Example: list top 100 and click at 140 give row
     * 2. Header rows ignore clicks, and an effect without percent support forces FLAT.
     */
    private boolean handleEffectPickerClick(double mouseX, double mouseY) {
        EffectPickerLayout picker = effectPickerLayout();
        if (mouseX < picker.x() || mouseX >= picker.x() + picker.width()
                || mouseY < picker.y() || mouseY >= picker.y() + picker.height()) {
            closeEffectPicker();
            return true;
        }
        int row = (int) Math.floor((mouseY - picker.y() - 2) / EFFECT_PICKER_ROW);
        if (row < 0 || row >= picker.visibleRows()) return true;
        int rowIndex = effectScroll + row;
        List<EffectPickerRow> rows = effectPickerRows();
        if (rowIndex < 0 || rowIndex >= rows.size()) return true;
        EffectPickerRow entry = rows.get(rowIndex);
        if (entry.categoryHeader()) return true;
        effectIndex = entry.effectIndex();
        SkillEffectCatalog.Effect effect = SkillEffectCatalog.all().get(effectIndex);
        if (!effect.percentAllowed()) operation = SkillOperation.FLAT;
        closeEffectPicker();
        return true;
    }


    /**
     * Draws two pinned rows (no icon, import image) above a separator, then the scrollable
     * filtered choices. The entry whose id equals the item draft is highlighted.
     */
    private void renderIconPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (modal != Modal.NODE || !iconPickerOpen) return;
        ModalLayout panel = modalLayout();
        IconPickerLayout picker = iconPickerLayout();
        List<IconChoice> choices = filteredIconChoices();
        ScrollbarMetrics scrollbar = iconScrollbarMetrics();
        int contentRight = scrollbar == null ? picker.x() + picker.width() - 3 : scrollbar.x() - 2;
        drawCenteredTextNoShadow(graphics, Component.literal("Choose Node Icon"), panel.x() + panel.width() / 2, panel.y() + 8, UI_TEXT);
        graphics.text(font, Component.literal("Search items, effects & potions").getVisualOrderText(), panel.x() + 14, panel.y() + 18, UI_TEXT_DIM, false);
        String pngRequirements = fitText("Custom icons: PNG only • 1–256 px • max 128 KiB", Math.max(40, panel.width() - 24));
        drawCenteredTextNoShadow(graphics, Component.literal(pngRequirements), panel.x() + panel.width() / 2, panel.y() + 52, 0xFF7A4F00);

        drawInsetList(graphics, picker.x(), picker.y(), picker.width(), picker.height());
        int noIconY = picker.y() + 2;
        int importY = noIconY + ICON_PICKER_ROW;
        renderPinnedIconAction(graphics, mouseX, mouseY, picker, contentRight, noIconY, false);
        renderPinnedIconAction(graphics, mouseX, mouseY, picker, contentRight, importY, true);
        graphics.fill(picker.x() + 2, picker.itemY() - 1, contentRight, picker.itemY(), UI_MID_DARK);

        if (choices.isEmpty()) drawCenteredTextNoShadow(graphics, Component.literal("No icons found"),
                picker.x() + picker.width() / 2, picker.itemY() + 7, UI_TEXT_DIM);
        else for (int row = 0; row < picker.visibleRows(); row++) {
            int choiceIndex = iconScroll + row;
            if (choiceIndex >= choices.size()) break;
            IconChoice choice = choices.get(choiceIndex);
            int rowY = picker.itemY() + row * ICON_PICKER_ROW;
            boolean hover = mouseX >= picker.x() + 2 && mouseX < contentRight
                    && mouseY >= rowY && mouseY < rowY + ICON_PICKER_ROW;
            boolean selected = choice.id().equals(nodeIconItemDraft);
            if (selected) graphics.fill(picker.x() + 2, rowY, contentRight, rowY + ICON_PICKER_ROW, UI_LIST_SELECTED);
            else if (hover) graphics.fill(picker.x() + 2, rowY, contentRight, rowY + ICON_PICKER_ROW, UI_LIST_HOVER);
            SkillTreeCanvas.renderIconReference(graphics, choice.id(), picker.x() + 4, rowY + 2, 18, 18);
            String label = fitText(choice.displayName() + "  (" + choice.id() + ")",
                    Math.max(20, contentRight - picker.x() - 31));
            graphics.text(font, Component.literal(label).getVisualOrderText(), picker.x() + 27, rowY + 7,
                    selected ? UI_LIGHT : UI_TEXT, false);
        }
        drawScrollbar(graphics, scrollbar);
        // The status message is repeated inside the panel, above the hint, so import results show
        // next to the list.
        if (statusMessage != null && System.currentTimeMillis() < statusUntil) {
            drawCenteredTextNoShadow(graphics, Component.literal(fitText(statusMessage, Math.max(40, panel.width() - 24))),
                    panel.x() + panel.width() / 2, panel.y() + panel.height() - 25, statusColor);
        }
        String iconHint = panel.width() < 270 ? "Pinned actions • scroll/drag icons" : "Pinned actions • wheel or drag scrollbar • click to select";
        drawCenteredTextNoShadow(graphics, Component.literal(iconHint), panel.x() + panel.width() / 2, panel.y() + panel.height() - 14, UI_TEXT_DIM);
    }

    private void renderPinnedIconAction(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                        IconPickerLayout picker, int contentRight, int rowY, boolean importImage) {
        // "No icon" counts as selected when both the reference and the PNG drafts are blank; the
        // import row counts as selected when a PNG draft is present.
        boolean selected = importImage
                ? (nodeIconImagePngDraft != null && !nodeIconImagePngDraft.isBlank())
                : ((nodeIconItemDraft == null || nodeIconItemDraft.isBlank())
                && (nodeIconImagePngDraft == null || nodeIconImagePngDraft.isBlank()));
        boolean hover = mouseX >= picker.x() + 2 && mouseX < contentRight
                && mouseY >= rowY && mouseY < rowY + ICON_PICKER_ROW;
        if (selected) graphics.fill(picker.x() + 2, rowY, contentRight, rowY + ICON_PICKER_ROW, UI_LIST_SELECTED);
        else if (hover) graphics.fill(picker.x() + 2, rowY, contentRight, rowY + ICON_PICKER_ROW, UI_LIST_HOVER);
        String label;
        if (!importImage) {
            label = "No icon";
        } else {
            label = selected && nodeIconImageNameDraft != null && !nodeIconImageNameDraft.isBlank()
                    ? "Custom: " + nodeIconImageNameDraft : "Import Custom Image…";
        }
        int color = selected ? UI_LIGHT : (importImage ? 0xFF765900 : UI_TEXT);
        graphics.text(font, Component.literal(fitText(label, Math.max(20, contentRight - picker.x() - 14))).getVisualOrderText(),
                picker.x() + 10, rowY + 7, color, false);
    }

    /**
     * The two pinned rows plus a 1 px separator take stickyH = 45 px. Example: panelH 230 gives
     * usable = max(71, 142) = 142 and maxByHeight = (142 - 4 - 45) / 22 = 4, so at most 4 item
     * rows; the height is then 4 + 45 + 88 = 137.
     */
    private IconPickerLayout iconPickerLayout() {
        ModalLayout panel = modalLayout();
        int itemCount = filteredIconChoices().size();
        int stickyH = ICON_PICKER_ROW * 2 + 1;
        int usable = Math.max(ICON_PICKER_ROW + stickyH + 4, panel.height() - 88);
        int maxByHeight = Math.max(1, (usable - 4 - stickyH) / ICON_PICKER_ROW);
        int visibleItems = Math.max(1, Math.min(Math.min(ICON_PICKER_MAX_VISIBLE, maxByHeight), Math.max(1, itemCount)));
        int x = panel.x() + 12;
        int y = panel.y() + 66;
        int w = Math.max(80, panel.width() - 24);
        int itemY = y + 2 + stickyH;
        int h = 4 + stickyH + visibleItems * ICON_PICKER_ROW;
        return new IconPickerLayout(x, y, w, h, visibleItems, itemY);
    }

    /**
     * The track runs only beside the item rows, starting at itemY, so the pinned rows never scroll
     * and never cover the scrollbar.
     */
    private ScrollbarMetrics iconScrollbarMetrics() {
        List<IconChoice> choices = filteredIconChoices();
        IconPickerLayout picker = iconPickerLayout();
        if (choices.size() <= picker.visibleRows()) return null;
        int trackX = picker.x() + picker.width() - SCROLLBAR_W - 2;
        int trackTop = picker.itemY() + 1;
        int trackH = Math.max(8, picker.visibleRows() * ICON_PICKER_ROW - 2);
        int maxScroll = Math.max(1, choices.size() - picker.visibleRows());
        int thumbH = Math.max(10, (int) Math.round(trackH * ((double) picker.visibleRows() / choices.size())));
        int travel = Math.max(0, trackH - thumbH);
        int thumbY = trackTop + (int) Math.round(travel * ((double) iconScroll / maxScroll));
        return new ScrollbarMetrics(trackX, trackTop, trackH, thumbY, thumbH, maxScroll);
    }

    /**
     * Collects every item except air, every mob effect and every potion into one list. Effects and
     * potions get references from SkillTreeIconReference and a label prefix, so their ids differ
     * from item ids. The list is sorted case-insensitively by label, ties broken by id, and stored
     * as an unmodifiable copy.
     */
    private void ensureIconChoices() {
        if (iconChoices != null) return;
        List<IconChoice> built = new ArrayList<>();
        // Every registered item except air.
        BuiltInRegistries.ITEM.forEach(item -> {
            if (item == Items.AIR) return;
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            if (id == null) return;
            ItemStack stack = new ItemStack(item);
            built.add(new IconChoice(id.toString(), stack.getHoverName().getString()));
        });
        // Mob effects and potions use their own icon reference types.
        BuiltInRegistries.MOB_EFFECT.forEach(effect -> {
            Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(effect);
            if (id == null) return;
            String display = effect.getDisplayName().getString();
            built.add(new IconChoice(SkillTreeIconReference.effect(id), "Effect: " + display));
        });
        BuiltInRegistries.POTION.forEach(potion -> {
            Identifier id = BuiltInRegistries.POTION.getKey(potion);
            if (id == null) return;
            ItemStack stack = PotionContents.createItemStack(Items.POTION, BuiltInRegistries.POTION.wrapAsHolder(potion));
            built.add(new IconChoice(SkillTreeIconReference.potion(id), "Potion: " + stack.getHoverName().getString()));
        });
        built.sort(Comparator.comparing(IconChoice::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(IconChoice::id));
        iconChoices = List.copyOf(built);
    }

    /**
     * An empty query returns the cached list itself; otherwise a new list of choices whose "name
     * id" text contains the lowercase query.
     */
    private List<IconChoice> filteredIconChoices() {
        ensureIconChoices();
        String query = iconSearchDraft == null ? "" : iconSearchDraft.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) return iconChoices;
        List<IconChoice> out = new ArrayList<>();
        for (IconChoice choice : iconChoices) {
            if ((choice.displayName() + " " + choice.id()).toLowerCase(Locale.ROOT).contains(query)) out.add(choice);
        }
        return out;
    }

    /**
     * Same order of steps as openEffectPicker: capture drafts, reset search and scroll, set the
     * flag, then scroll to the current choice with the picker layout in effect.
     */
    private void openIconPicker() {
        captureNodeDrafts();
        iconSearchDraft = "";
        iconScroll = 0;
        iconPickerOpen = true;
        effectPickerOpen = false;
        ensureIconVisible();
        rebuildWidgets();
    }

    private void closeIconPicker() {
        if (iconSearchBox != null) iconSearchDraft = iconSearchBox.getValue();
        iconPickerOpen = false;
        iconSearchBox = null;
        iconScroll = 0;
        rebuildWidgets();
    }

    /**
     * With a custom PNG the pinned import row is the selection, so the list stays at the top. A
     * reference missing from the list also leaves it at the top; otherwise it scrolls just far
     * enough to show the chosen entry.
     */
    private void ensureIconVisible() {
        List<IconChoice> choices = filteredIconChoices();
        if (nodeIconImagePngDraft != null && !nodeIconImagePngDraft.isBlank()) {
            iconScroll = 0;
            return;
        }
        int selectedIndex = -1;
        if (nodeIconItemDraft != null && !nodeIconItemDraft.isBlank()) {
            for (int i = 0; i < choices.size(); i++) {
                if (choices.get(i).id().equals(nodeIconItemDraft)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        if (selectedIndex < 0) {
            iconScroll = 0;
            return;
        }
        int visible = iconPickerLayout().visibleRows();
        int maxScroll = Math.max(0, choices.size() - visible);
        if (selectedIndex < iconScroll) iconScroll = selectedIndex;
        if (selectedIndex >= iconScroll + visible) iconScroll = selectedIndex - visible + 1;
        iconScroll = Math.max(0, Math.min(maxScroll, iconScroll));
    }

    /**
     * Clicks outside close the picker. The pinned rows are tested before the list math: "No icon"
     * clears all three icon drafts, and import keeps the picker open unless the import succeeds.
     * List clicks set the reference and clear the PNG pair.
     */
    private boolean handleIconPickerClick(double mouseX, double mouseY) {
        IconPickerLayout picker = iconPickerLayout();
        if (mouseX < picker.x() || mouseX >= picker.x() + picker.width()
                || mouseY < picker.y() || mouseY >= picker.y() + picker.height()) {
            closeIconPicker();
            return true;
        }
        int noIconY = picker.y() + 2;
        int importY = noIconY + ICON_PICKER_ROW;
        if (mouseY >= noIconY && mouseY < noIconY + ICON_PICKER_ROW) {
            nodeIconItemDraft = "";
            nodeIconImagePngDraft = "";
            nodeIconImageNameDraft = "";
            closeIconPicker();
            return true;
        }
        if (mouseY >= importY && mouseY < importY + ICON_PICKER_ROW) {
            importCustomNodeIcon();
            return true;
        }
        int row = (int) Math.floor((mouseY - picker.itemY()) / ICON_PICKER_ROW);
        if (row < 0 || row >= picker.visibleRows()) return true;
        List<IconChoice> choices = filteredIconChoices();
        int choiceIndex = iconScroll + row;
        if (choiceIndex < 0 || choiceIndex >= choices.size()) return true;
        nodeIconItemDraft = choices.get(choiceIndex).id();
        nodeIconImagePngDraft = "";
        nodeIconImageNameDraft = "";
        closeIconPicker();
        return true;
    }

    /**
     * Runs a native open-file dialog; a null or blank result ends silently. The name must end in
     * .png and fit the name limit, and the file size is checked before reading so larger files are
     * never loaded. The bytes are then checked by the validator and decoded once with NativeImage.
     * Only after all checks pass are the drafts changed; any I/O or runtime failure becomes a
     * status message.
     */
    private void importCustomNodeIcon() {
        captureNodeDrafts();
        String selected = TinyFileDialogs.tinyfd_openFileDialog(
                "Import Custom Node Icon", "", null, "PNG images", false);
        if (selected == null || selected.isBlank()) return;
        Path path;
        try {
            path = Path.of(selected);
        } catch (RuntimeException exception) {
            flash("Invalid image path", 0xFFFF9B9B);
            return;
        }
        // A path with no file name part falls back to a fixed name, which still passes the .png
        // check.
        String fileName = path.getFileName() == null ? "custom.png" : path.getFileName().toString();
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".png")) {
            flash("Choose a PNG image", 0xFFFF9B9B);
            return;
        }
        if (fileName.length() > SkillTreeValidator.MAX_NODE_ICON_NAME_LENGTH) {
            flash("Image filename is too long", 0xFFFF9B9B);
            return;
        }
        try {
            long fileSize = Files.size(path);
            if (fileSize < 1 || fileSize > SkillTreeValidator.MAX_CUSTOM_ICON_BYTES) {
                flash("PNG must be 128 KiB or smaller", 0xFFFF9B9B);
                return;
            }
            byte[] bytes = Files.readAllBytes(path);
            String base64 = Base64.getEncoder().encodeToString(bytes);
            String validationError = SkillTreeValidator.validateEmbeddedPng(base64);
            if (validationError != null) {
                flash(validationError, 0xFFFF9B9B);
                return;
            }
            try (NativeImage ignored = NativeImage.read(bytes)) {
                // Closing the decoded image releases native memory immediately.
            }
            nodeIconImagePngDraft = base64;
            nodeIconImageNameDraft = fileName;
            nodeIconItemDraft = "";
            closeIconPicker();
            flash("Imported " + fileName, 0xFF8EE6A8);
        } catch (IOException | RuntimeException exception) {
            flash("Could not import PNG: " + exception.getMessage(), 0xFFFF9B9B);
        }
    }

    /**
     * Same checks as the node icon import, except there is no size limit before reading and an
     * empty file is rejected after it. On success the image goes straight into the tree, not a
     * draft, replacing any block background, and the tree is saved and the dialog closed.
     */
    private void importCustomBackground() {
        String selected = TinyFileDialogs.tinyfd_openFileDialog(
                "Import Custom Tree Background", "", null, "PNG images", false);
        if (selected == null || selected.isBlank()) return;
        Path path;
        try {
            path = Path.of(selected);
        } catch (RuntimeException exception) {
            flash("Invalid image path", 0xFFFF9B9B);
            return;
        }
        String fileName = path.getFileName() == null ? "background.png" : path.getFileName().toString();
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".png")) {
            flash("Choose a PNG image", 0xFFFF9B9B);
            return;
        }
        if (fileName.length() > SkillTreeValidator.MAX_BACKGROUND_IMAGE_NAME_LENGTH) {
            flash("Image filename is too long", 0xFFFF9B9B);
            return;
        }
        try {
            byte[] bytes = Files.readAllBytes(path);
            if (bytes.length == 0) {
                flash("Background image is empty", 0xFFFF9B9B);
                return;
            }
            String base64 = Base64.getEncoder().encodeToString(bytes);
            String validationError = SkillTreeValidator.validateEmbeddedBackgroundPng(base64);
            if (validationError != null) {
                flash(validationError, 0xFFFF9B9B);
                return;
            }
            // Decode once to confirm the PNG is readable.
            try (NativeImage ignored = NativeImage.read(bytes)) {
                // Closing the decoded image releases native memory immediately.
            }
            SkillTreeDefinition tree = currentTree();
            if (tree == null) return;
            tree.backgroundImagePng = base64;
            tree.backgroundImageName = fileName;
            tree.backgroundBlockId = "";
            tree.normalizeBackground();
            flash("Imported " + fileName, 0xFF8EE6A8);
            sendSave();
            closeModalAndRebuild();
        } catch (IOException | RuntimeException exception) {
            flash("Could not import PNG: " + exception.getMessage(), 0xFFFF9B9B);
        }
    }

    /**
     * The modal is set before ensureBackgroundVisible because backgroundPickerLayout sizes itself
     * from the background panel.
     */
    private void openBackgroundModal() {
        if (currentTree() == null) return;
        backgroundSearchDraft = "";
        backgroundScroll = 0;
        modal = Modal.BACKGROUND;
        contextMenu = null;
        ensureBackgroundVisible();
        rebuildWidgets();
    }

    /**
     * Skips the three air variants. Blocks with no item get an empty stack, show their id as label
     * and are drawn without an icon. Sorted like the icon list.
     */
    private void ensureBlockChoices() {
        if (blockChoices != null) return;
        List<BlockChoice> built = new ArrayList<>();
        BuiltInRegistries.BLOCK.forEach(block -> {
            if (block == Blocks.AIR
                    || block == Blocks.CAVE_AIR
                    || block == Blocks.VOID_AIR) return;
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (id == null) return;
            ItemStack stack = block.asItem() == Items.AIR
                    ? ItemStack.EMPTY : new ItemStack(block.asItem());
            String display = stack.isEmpty() ? id.toString() : stack.getHoverName().getString();
            built.add(new BlockChoice(id.toString(), display, stack));
        });
        built.sort(Comparator.comparing(BlockChoice::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(BlockChoice::id));
        blockChoices = List.copyOf(built);
    }

    private List<BlockChoice> filteredBlockChoices() {
        ensureBlockChoices();
        String query = backgroundSearchDraft == null ? "" : backgroundSearchDraft.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) return blockChoices;
        List<BlockChoice> out = new ArrayList<>();
        for (BlockChoice choice : blockChoices) {
            if ((choice.displayName() + " " + choice.id()).toLowerCase(Locale.ROOT).contains(query)) out.add(choice);
        }
        return out;
    }

    /**
     * Same structure as the icon layout, but the list starts higher (panel.y + 54) and the usable
     * height is the panel minus 76, since no PNG limits line is drawn. Example: panelH 240 gives
     * usable 164 and (164 - 4 - 45) / 22 = 5 block rows.
     */
    private BackgroundPickerLayout backgroundPickerLayout() {
        ModalLayout panel = modalLayout();
        int blockCount = filteredBlockChoices().size();
        int stickyH = BACKGROUND_PICKER_ROW * 2 + 1;
        int usable = Math.max(BACKGROUND_PICKER_ROW + stickyH + 4, panel.height() - 76);
        int maxByHeight = Math.max(1, (usable - 4 - stickyH) / BACKGROUND_PICKER_ROW);
        int visibleBlocks = Math.max(1, Math.min(Math.min(BACKGROUND_PICKER_MAX_VISIBLE, maxByHeight), Math.max(1, blockCount)));
        int x = panel.x() + 12;
        int y = panel.y() + 54;
        int w = Math.max(80, panel.width() - 24);
        int blockY = y + 2 + stickyH;
        int h = 4 + stickyH + visibleBlocks * BACKGROUND_PICKER_ROW;
        return new BackgroundPickerLayout(x, y, w, h, visibleBlocks, blockY);
    }

    /**
     * Shows the tree's current block; with a custom image or no matching block the list stays at
     * the top.
     */
    private void ensureBackgroundVisible() {
        SkillTreeDefinition tree = currentTree();
        if (tree == null) return;
        List<BlockChoice> choices = filteredBlockChoices();
        if (tree.hasCustomBackgroundImage()) {
            backgroundScroll = 0;
            return;
        }
        int selectedIndex = -1;
        if (tree.backgroundBlockId != null && !tree.backgroundBlockId.isBlank()) {
            for (int i = 0; i < choices.size(); i++) {
                if (choices.get(i).id().equals(tree.backgroundBlockId)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        if (selectedIndex < 0) {
            backgroundScroll = 0;
            return;
        }
        int visible = backgroundPickerLayout().visibleRows();
        int maxScroll = Math.max(0, choices.size() - visible);
        if (selectedIndex < backgroundScroll) backgroundScroll = selectedIndex;
        if (selectedIndex >= backgroundScroll + visible) backgroundScroll = selectedIndex - visible + 1;
        backgroundScroll = Math.max(0, Math.min(maxScroll, backgroundScroll));
    }

    /**
     * A block row is highlighted only when no custom image is set, because the image takes
     * precedence over the block id.
     */
    private void renderBackgroundPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (modal != Modal.BACKGROUND) return;
        SkillTreeDefinition tree = currentTree();
        if (tree == null) return;

        ModalLayout panel = modalLayout();
        BackgroundPickerLayout picker = backgroundPickerLayout();
        List<BlockChoice> choices = filteredBlockChoices();
        ScrollbarMetrics scrollbar = backgroundScrollbarMetrics();
        int contentRight = scrollbar == null ? picker.x() + picker.width() - 3 : scrollbar.x() - 2;
        drawCenteredTextNoShadow(graphics, Component.literal("Choose Tree Background"), panel.x() + panel.width() / 2, panel.y() + 8, UI_TEXT);
        graphics.text(font, Component.literal("Search blocks").getVisualOrderText(), panel.x() + 14, panel.y() + 18, UI_TEXT_DIM, false);
        drawInsetList(graphics, picker.x(), picker.y(), picker.width(), picker.height());

        int defaultY = picker.y() + 2;
        int importY = defaultY + BACKGROUND_PICKER_ROW;
        renderPinnedBackgroundAction(graphics, mouseX, mouseY, tree, picker, contentRight, defaultY, false);
        renderPinnedBackgroundAction(graphics, mouseX, mouseY, tree, picker, contentRight, importY, true);
        graphics.fill(picker.x() + 2, picker.blockY() - 1, contentRight, picker.blockY(), UI_MID_DARK);

        if (choices.isEmpty()) drawCenteredTextNoShadow(graphics, Component.literal("No blocks found"),
                picker.x() + picker.width() / 2, picker.blockY() + 7, UI_TEXT_DIM);
        else for (int row = 0; row < picker.visibleRows(); row++) {
            int choiceIndex = backgroundScroll + row;
            if (choiceIndex >= choices.size()) break;
            BlockChoice choice = choices.get(choiceIndex);
            int rowY = picker.blockY() + row * BACKGROUND_PICKER_ROW;
            boolean hover = mouseX >= picker.x() + 2 && mouseX < contentRight
                    && mouseY >= rowY && mouseY < rowY + BACKGROUND_PICKER_ROW;
            boolean selected = choice.id().equals(tree.backgroundBlockId) && !tree.hasCustomBackgroundImage();
            if (selected) graphics.fill(picker.x() + 2, rowY, contentRight, rowY + BACKGROUND_PICKER_ROW, UI_LIST_SELECTED);
            else if (hover) graphics.fill(picker.x() + 2, rowY, contentRight, rowY + BACKGROUND_PICKER_ROW, UI_LIST_HOVER);
            if (!choice.stack().isEmpty()) graphics.item(choice.stack(), picker.x() + 5, rowY + 3);
            String label = fitText(choice.displayName() + "  (" + choice.id() + ")",
                    Math.max(20, contentRight - picker.x() - 31));
            graphics.text(font, Component.literal(label).getVisualOrderText(), picker.x() + 27, rowY + 7,
                    selected ? UI_LIGHT : UI_TEXT, false);
        }
        drawScrollbar(graphics, scrollbar);
        String backgroundHint = panel.width() < 280
                ? "Pinned actions • PNG: no size cap"
                : "Pinned actions • PNG: no file/dimension cap • scroll blocks";
        drawCenteredTextNoShadow(graphics, Component.literal(fitText(backgroundHint, Math.max(40, panel.width() - 20))),
                panel.x() + panel.width() / 2, panel.y() + panel.height() - 14, UI_TEXT_DIM);
    }

    private void renderPinnedBackgroundAction(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                              SkillTreeDefinition tree, BackgroundPickerLayout picker,
                                              int contentRight, int rowY, boolean importImage) {
        // "Default" is selected when the tree has neither a custom image nor a block id; the
        // import row is selected whenever a custom image exists.
        boolean selected = importImage
                ? tree.hasCustomBackgroundImage()
                : (!tree.hasCustomBackgroundImage()
                && (tree.backgroundBlockId == null || tree.backgroundBlockId.isBlank()));
        boolean hover = mouseX >= picker.x() + 2 && mouseX < contentRight
                && mouseY >= rowY && mouseY < rowY + BACKGROUND_PICKER_ROW;
        if (selected) graphics.fill(picker.x() + 2, rowY, contentRight, rowY + BACKGROUND_PICKER_ROW, UI_LIST_SELECTED);
        else if (hover) graphics.fill(picker.x() + 2, rowY, contentRight, rowY + BACKGROUND_PICKER_ROW, UI_LIST_HOVER);
        String label;
        if (!importImage) {
            label = "Default Minecraft UI grey";
        } else {
            String customName = tree.backgroundImageName == null || tree.backgroundImageName.isBlank()
                    ? "Custom image" : tree.backgroundImageName;
            label = selected ? "Custom image: " + customName : "Import custom PNG image...";
        }
        int color = selected ? UI_LIGHT : (importImage ? 0xFF765900 : UI_TEXT);
        graphics.text(font, Component.literal(fitText(label, Math.max(20, contentRight - picker.x() - 16))).getVisualOrderText(),
                picker.x() + 10, rowY + 7, color, false);
    }

    private ScrollbarMetrics backgroundScrollbarMetrics() {
        List<BlockChoice> choices = filteredBlockChoices();
        BackgroundPickerLayout picker = backgroundPickerLayout();
        if (choices.size() <= picker.visibleRows()) return null;
        int trackX = picker.x() + picker.width() - SCROLLBAR_W - 2;
        int trackTop = picker.blockY() + 1;
        int trackH = Math.max(8, picker.visibleRows() * BACKGROUND_PICKER_ROW - 2);
        int maxScroll = Math.max(1, choices.size() - picker.visibleRows());
        int thumbH = Math.max(10, (int) Math.round(trackH * ((double) picker.visibleRows() / choices.size())));
        int travel = Math.max(0, trackH - thumbH);
        int thumbY = trackTop + (int) Math.round(travel * ((double) backgroundScroll / maxScroll));
        return new ScrollbarMetrics(trackX, trackTop, trackH, thumbY, thumbH, maxScroll);
    }

    /**
     * Clicks outside close the dialog. The default row clears all three background fields; a block
     * row sets the block and clears the image fields. Both save and close at once, while clicks in
     * the gap above the block rows do nothing. The integer cast equals floor here because mouseY
     * is already at or below blockY.
     */
    private boolean handleBackgroundPickerClick(double mouseX, double mouseY) {
        BackgroundPickerLayout picker = backgroundPickerLayout();
        if (mouseX < picker.x() || mouseX >= picker.x() + picker.width()
                || mouseY < picker.y() || mouseY >= picker.y() + picker.height()) {
            closeModalAndRebuild();
            return true;
        }
        SkillTreeDefinition tree = currentTree();
        if (tree == null) return true;
        int defaultY = picker.y() + 2;
        int importY = defaultY + BACKGROUND_PICKER_ROW;
        if (mouseY >= defaultY && mouseY < defaultY + BACKGROUND_PICKER_ROW) {
            tree.backgroundBlockId = "";
            tree.backgroundImagePng = "";
            tree.backgroundImageName = "";
            sendSave();
            closeModalAndRebuild();
            return true;
        }
        if (mouseY >= importY && mouseY < importY + BACKGROUND_PICKER_ROW) {
            importCustomBackground();
            return true;
        }
        if (mouseY < picker.blockY()) return true;
        int row = (int) ((mouseY - picker.blockY()) / BACKGROUND_PICKER_ROW);
        if (row < 0 || row >= picker.visibleRows()) return true;
        List<BlockChoice> choices = filteredBlockChoices();
        int choiceIndex = backgroundScroll + row;
        if (choiceIndex >= 0 && choiceIndex < choices.size()) {
            tree.backgroundBlockId = choices.get(choiceIndex).id();
            tree.backgroundImagePng = "";
            tree.backgroundImageName = "";
            sendSave();
            closeModalAndRebuild();
        }
        return true;
    }

    /**
     * Which list a scrollbar drag belongs to; NONE means no drag is active.
     */
    private enum ScrollbarDrag { NONE, EFFECT, ICON, BACKGROUND }

    /**
     * Grabbing the thumb keeps the grab offset, so the thumb does not jump. A click elsewhere on
     * the track centers the thumb on the cursor and scrolls at once.
     */
    private boolean tryStartScrollbarDrag(ScrollbarDrag type, ScrollbarMetrics metrics, double mouseX, double mouseY) {
        if (metrics == null || !metrics.contains(mouseX, mouseY)) return false;
        scrollbarDrag = type;
        if (metrics.thumbContains(mouseY)) {
            scrollbarGrabOffset = mouseY - metrics.thumbY();
        } else {
            scrollbarGrabOffset = metrics.thumbHeight() / 2.0;
            updateScrollbarFromMouse(type, mouseY);
        }
        return true;
    }

    /**
     * Recomputes the metrics on every call so filtering during a drag is respected, then maps the
     * thumb top to a scroll offset. Example: travel 81, maxScroll 13 and the thumb top 40 px down
     * give ratio 0.494 and scroll round(6.42) = 6.
     */
    private void updateScrollbarFromMouse(ScrollbarDrag type, double mouseY) {
        ScrollbarMetrics metrics = switch (type) {
            case NONE -> null;
            case EFFECT -> effectScrollbarMetrics();
            case ICON -> iconScrollbarMetrics();
            case BACKGROUND -> backgroundScrollbarMetrics();
        };
        if (metrics == null || metrics.maxScroll() <= 0) return;
        int travel = Math.max(1, metrics.trackHeight() - metrics.thumbHeight());
        double desired = mouseY - scrollbarGrabOffset - metrics.trackTop();
        double ratio = Math.max(0.0, Math.min(1.0, desired / travel));
        int scroll = (int) Math.round(ratio * metrics.maxScroll());
        switch (type) {
            case EFFECT -> effectScroll = scroll;
            case ICON -> iconScroll = scroll;
            case BACKGROUND -> backgroundScroll = scroll;
            default -> { }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // In pickers the widgets (the search box) get the click first, then the scrollbar, then
        // the list code; those list handlers always report the click handled. Other dialogs pass
        // clicks only to their widgets, so a miss does not reach the canvas.
        if (modal != Modal.NONE) {
            if (modal == Modal.BACKGROUND) {
                // Let text fields and widgets receive the event first, but never
                // allow a vanilla widget miss to close or interact with the tree.
                if (super.mouseClicked(event, doubleClick)) return true;
                if (event.button() == 0 && tryStartScrollbarDrag(ScrollbarDrag.BACKGROUND,
                        backgroundScrollbarMetrics(), event.x(), event.y())) return true;
                return handleBackgroundPickerClick(event.x(), event.y());
            }
            if (modal == Modal.NODE && effectPickerOpen) {
                if (super.mouseClicked(event, doubleClick)) return true;
                if (event.button() == 0 && tryStartScrollbarDrag(ScrollbarDrag.EFFECT,
                        effectScrollbarMetrics(), event.x(), event.y())) return true;
                return handleEffectPickerClick(event.x(), event.y());
            }
            if (modal == Modal.NODE && iconPickerOpen) {
                if (super.mouseClicked(event, doubleClick)) return true;
                if (event.button() == 0 && tryStartScrollbarDrag(ScrollbarDrag.ICON,
                        iconScrollbarMetrics(), event.x(), event.y())) return true;
                return handleIconPickerClick(event.x(), event.y());
            }
            return super.mouseClicked(event, doubleClick);
        }
        // Without a dialog the header buttons come first, and clicks in the header band never
        // reach the canvas.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (event.y() < SkillTreeCanvas.TOP) return false;

        // A click outside the open menu closes it and is then handled as a normal canvas click in
        // the same event.
        if (contextMenu != null) {
            if (handleContextClick(event.x(), event.y())) return true;
            contextMenu = null;
        }

        SkillTreeDefinition tree = currentTree();
        SkillNode node = canvas.nodeAt(width, height, tree, event.x(), event.y());
        // Right button, editor only: Shift on a node starts or finishes a link, a node opens the
        // four-row node menu, an edge opens the one-row edge menu, and empty space opens the
        // create dialog at the grid cell under the cursor.
        if (event.button() == 1) {
            if (!editing) return false;
            if (event.hasShiftDown() && node != null) {
                handleConnectionClick(node);
                return true;
            }
            SkillEdge edge = node == null ? canvas.edgeAt(width, height, tree, event.x(), event.y()) : null;
            if (node != null) {
                // Clamp before rendering so every row remains visible on small GUI scales.
                contextMenu = ContextMenu.node(clampContextX((int) event.x()), clampContextY((int) event.y(), 4), node.id);
            } else if (edge != null) {
                contextMenu = ContextMenu.edge(clampContextX((int) event.x()), clampContextY((int) event.y(), 1), edge);
            } else {
                openNodeModal(canvas.gridXAt(width, event.x()), canvas.gridYAt(height, event.y()), null);
            }
            return true;
        }
        // Left button: in view mode a node opens the unlock confirmation, in edit mode a node
        // starts a drag, and empty space starts panning in either mode.
        if (event.button() == 0) {
            contextMenu = null;
            if (!editing && node != null) {
                openUnlockConfirmation(node);
                return true;
            } else if (editing && node != null) {
                draggingNodeId = node.id;
                draggingChanged = false;
            } else if (node == null) {
                panning = true;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // A scrollbar drag is handled before the dialog check, so the thumb keeps following the
        // mouse inside picker dialogs.
        if (event.button() == 0 && scrollbarDrag != ScrollbarDrag.NONE) {
            updateScrollbarFromMouse(scrollbarDrag, event.y());
            return true;
        }
        if (modal != Modal.NONE) return super.mouseDragged(event, dx, dy);
        if (event.button() == 0) {
            // The node follows the mouse on each drag event, and draggingChanged sticks once the
            // cell changes, even if the node is later dragged back.
            if (editing && draggingNodeId != null) {
                SkillNode node = currentTree().nodes.get(draggingNodeId);
                if (node != null) {
                    int oldX = node.gridX;
                    int oldY = node.gridY;
                    canvas.moveNodeToMouse(width, height, node, event.x(), event.y());
                    draggingChanged |= oldX != node.gridX || oldY != node.gridY;
                }
                return true;
            }
            if (panning) {
                canvas.pan(dx, dy);
                return true;
            }
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Every left release ends a scrollbar drag, node drag or pan. A single save is sent only
        // if a dragged node really changed cell, not one per drag event.
        if (event.button() == 0) {
            if (scrollbarDrag != ScrollbarDrag.NONE) {
                scrollbarDrag = ScrollbarDrag.NONE;
                scrollbarGrabOffset = 0.0;
                return true;
            }
            if (draggingNodeId != null && draggingChanged) sendSave();
            draggingNodeId = null;
            draggingChanged = false;
            panning = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // In pickers each wheel event moves one row regardless of its size, clamped to 0..max(0,
        // entries - visible).
        if (modal == Modal.BACKGROUND) {
            int size = filteredBlockChoices().size();
            int visible = backgroundPickerLayout().visibleRows();
            int maxScroll = Math.max(0, size - visible);
            if (scrollY < 0) backgroundScroll = Math.min(maxScroll, backgroundScroll + 1);
            else if (scrollY > 0) backgroundScroll = Math.max(0, backgroundScroll - 1);
            return true;
        }
        if (modal == Modal.NODE && effectPickerOpen) {
            int size = effectPickerRows().size();
            int visible = effectPickerLayout().visibleRows();
            int maxScroll = Math.max(0, size - visible);
            if (scrollY < 0) effectScroll = Math.min(maxScroll, effectScroll + 1);
            else if (scrollY > 0) effectScroll = Math.max(0, effectScroll - 1);
            return true;
        }
        if (modal == Modal.NODE && iconPickerOpen) {
            int size = filteredIconChoices().size();
            int visible = iconPickerLayout().visibleRows();
            int maxScroll = Math.max(0, size - visible);
            if (scrollY < 0) iconScroll = Math.min(maxScroll, iconScroll + 1);
            else if (scrollY > 0) iconScroll = Math.max(0, iconScroll - 1);
            return true;
        }
        // Zoom applies only below the header band and while no dialog is open.
        if (modal == Modal.NONE && mouseY >= SkillTreeCanvas.TOP && scrollY != 0) {
            canvas.zoomAt(width, height, mouseX, mouseY, scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Picks a valid tree again in case the current id is gone, drops the link source and menu that
     * may point at removed nodes, and rebuilds so the tree-name button is current.
     */
    public void onServerSync() {
        ensureCurrentTree();
        connectionStart = null;
        contextMenu = null;
        rebuildWidgets();
    }

    /**
     * No state is cached here; rendering reads progress from SkillTreeClientState on every frame.
     */
    public void onProgressSync() {
        // The next render reads SkillTreeClientState.progress().
    }

    /**
     * Green for success and red for failure, in the shared status line.
     */
    public void onActionResult(String message, boolean success) {
        flash(message, success ? 0xFF8EE6A8 : 0xFFFF9B9B);
    }

    /**
     * Client-side checks in this order: already unlocked, unsupported effect, missing
     * prerequisite, not enough SP; each failure only flashes a message. Only when all pass does
     * the confirmation dialog open; the request itself is sent by confirmUnlock.
     */
    private void openUnlockConfirmation(SkillNode node) {
        SkillTreeDefinition tree = currentTree();
        if (tree == null || node == null) return;
        PlayerSkillProgress progress = SkillTreeClientState.progress();
        SkillEffectCatalog.Effect effect = SkillEffectCatalog.byId(node.effectId);
        if (progress.isUnlocked(tree.id, node.id)) {
            flash("That node is already unlocked", 0xFF8EE6A8);
            return;
        }
        if (effect == null || !effect.runtimeSupported()) {
            flash("That effect is unavailable in this version", 0xFFFF9B9B);
            return;
        }
        if (!SkillUnlockRules.prerequisitesMet(tree, node, progress)) {
            flash("Unlock a connected prerequisite first");
            return;
        }
        if (progress.skillPoints(tree.id) < node.skillPointCost) {
            flash("Need " + (node.skillPointCost - progress.skillPoints(tree.id)) + " more SP");
            return;
        }
        pendingUnlockNodeId = node.id;
        modal = Modal.CONFIRM_UNLOCK;
        contextMenu = null;
        rebuildWidgets();
    }

    /**
     * Looks the node up again because the tree may have changed while the dialog was open, then
     * sends the tree id and node id to the server and closes.
     */
    private void confirmUnlock() {
        SkillTreeDefinition tree = currentTree();
        SkillNode node = tree == null ? null : tree.nodes.get(pendingUnlockNodeId);
        if (node == null) {
            closeModalAndRebuild();
            return;
        }
        ClientPlayNetworking.send(new UnlockSkillNodePayload(currentTreeId, node.id));
        closeModalAndRebuild();
    }

    /**
     * Two-click link toggle: the first click stores the source, clicking the source again cancels,
     * and a second node removes an existing source→target edge or adds one. When connect returns
     * false the link is reported as a cycle. The source is cleared after every second click.
     */
    private void handleConnectionClick(SkillNode node) {
        if (connectionStart == null) {
            connectionStart = node.id;
            flash("Source selected — Shift+RMB the dependent node");
            return;
        }
        if (connectionStart.equals(node.id)) {
            connectionStart = null;
            flash("Connection cancelled");
            return;
        }
        SkillTreeDefinition tree = currentTree();
        if (tree.hasEdge(connectionStart, node.id)) {
            tree.disconnect(connectionStart, node.id);
            flash("Connection removed");
            sendSave();
        } else if (tree.connect(connectionStart, node.id)) {
            flash("Connection created: source → dependent");
            sendSave();
        } else {
            flash("Connection rejected (would create a cycle)");
        }
        connectionStart = null;
    }

    /**
     * Returns false for clicks outside the menu so mouseClicked can close it and go on. Row
     * indexes follow contextRows: Edit, Delete, starter toggle, Duplicate for nodes, and only
     * index 0 for edges. Clicks in the padding count as handled.
     */
    private boolean handleContextClick(double mouseX, double mouseY) {
        List<String> rows = contextRows();
        int h = rows.size() * CONTEXT_ROW + 4;
        if (mouseX < contextMenu.x || mouseX >= contextMenu.x + CONTEXT_W
                || mouseY < contextMenu.y || mouseY >= contextMenu.y + h) return false;
        // Example: a menu at y 100 and a click at 125 give (125 - 102) / 20 = 1.15, so row 1,
        // Delete.
        int index = (int) Math.floor((mouseY - contextMenu.y - 2) / CONTEXT_ROW);
        if (index < 0 || index >= rows.size()) return true;
        if (contextMenu.nodeId != null) {
            SkillNode node = currentTree().nodes.get(contextMenu.nodeId);
            if (node == null) return true;
            if (index == 0) openNodeModal(node.gridX, node.gridY, node.id);
            else if (index == 1) {
                currentTree().removeNode(node.id);
                if (node.id.equals(connectionStart)) connectionStart = null;
                sendSave();
            } else if (index == 2) {
                node.starter = !node.starter;
                sendSave();
            } else if (index == 3) {
                duplicateNode(node);
            }
        } else if (contextMenu.edge != null && index == 0) {
            currentTree().disconnect(contextMenu.edge);
            sendSave();
        }
        contextMenu = null;
        return true;
    }

    /**
     * A menu whose node no longer exists returns no rows, so it is drawn as an empty 4 px frame
     * and every click on it is ignored.
     */
    private List<String> contextRows() {
        if (contextMenu == null) return List.of();
        if (contextMenu.edge != null) return List.of("Delete Connection");
        SkillNode node = currentTree() == null ? null : currentTree().nodes.get(contextMenu.nodeId);
        if (node == null) return List.of();
        return List.of("Edit", "Delete", node.starter ? "Remove Starter" : "Make Starter", "Duplicate");
    }

    /**
     * Refuses when the tree is full. Otherwise it looks right along the same row for the first
     * free cell, then left starting one cell left of the source, within ±MAX_GRID_COORDINATE.
     * Example: a source at (3, 0) with (4, 0) and (5, 0) taken places the copy at (6, 0). When
     * both scans fail, x ends one past the limit and the copy is refused.
     */
    private void duplicateNode(SkillNode source) {
        SkillTreeDefinition tree = currentTree();
        if (tree == null || source == null) return;
        if (tree.nodes.size() >= SkillTreeValidator.MAX_NODES_PER_TREE) {
            flash("This tree already has the maximum number of nodes", 0xFFFF9B9B);
            return;
        }
        int x = source.gridX + 1;
        int y = source.gridY;
        while (x <= SkillTreeValidator.MAX_GRID_COORDINATE && gridPositionOccupied(tree, x, y)) x++;
        if (x > SkillTreeValidator.MAX_GRID_COORDINATE) {
            x = source.gridX - 1;
            while (x >= -SkillTreeValidator.MAX_GRID_COORDINATE && gridPositionOccupied(tree, x, y)) x--;
        }
        if (Math.abs(x) > SkillTreeValidator.MAX_GRID_COORDINATE) {
            flash("No free grid position is available for the duplicate", 0xFFFF9B9B);
            return;
        }
        SkillNode duplicate = tree.duplicateNode(source.id, x, y);
        if (duplicate == null) return;
        flash("Node duplicated — connections were not copied");
        sendSave();
    }

    /**
     * Linear scan over all nodes of the tree; two nodes may not share a cell when duplicating.
     */
    private static boolean gridPositionOccupied(SkillTreeDefinition tree, int gridX, int gridY) {
        for (SkillNode candidate : tree.nodes.values()) {
            if (candidate.gridX == gridX && candidate.gridY == gridY) return true;
        }
        return false;
    }

    /**
     * Fills the drafts from the node, after normalizeCosmetics, or with defaults for a new node,
     * and resets both pickers. The value draft comes from Double.toString, so a value of 2 shows
     * as "2.0".
     */
    private void openNodeModal(int gridX, int gridY, String nodeId) {
        pendingGridX = gridX;
        pendingGridY = gridY;
        modalNodeId = nodeId;
        SkillNode node = nodeId == null ? null : currentTree().nodes.get(nodeId);
        if (node == null) {
            effectIndex = 0;
            operation = SkillOperation.FLAT;
            nodeNameDraft = "";
            nodeDescriptionDraft = "";
            nodeIconItemDraft = "";
            nodeIconImagePngDraft = "";
            nodeIconImageNameDraft = "";
            nodeValueDraft = "1";
            nodeCostDraft = "1";
        } else {
            node.normalizeCosmetics();
            effectIndex = Math.max(0, indexOfEffect(node.effectId));
            operation = node.operation;
            nodeNameDraft = node.name;
            nodeDescriptionDraft = node.description;
            nodeIconItemDraft = node.iconItemId;
            nodeIconImagePngDraft = node.iconImagePng;
            nodeIconImageNameDraft = node.iconImageName;
            nodeValueDraft = Double.toString(node.value);
            nodeCostDraft = Integer.toString(node.skillPointCost);
        }
        effectSearchDraft = "";
        effectScroll = 0;
        effectPickerOpen = false;
        iconSearchDraft = "";
        iconScroll = 0;
        iconPickerOpen = false;
        modal = Modal.NODE;
        contextMenu = null;
        rebuildWidgets();
    }

    /**
     * Copies only the text boxes that exist. The icon drafts are left alone because only the
     * pickers and the import change them.
     */
    private void captureNodeDrafts() {
        if (nodeNameBox != null) nodeNameDraft = nodeNameBox.getValue();
        if (nodeDescriptionBox != null) nodeDescriptionDraft = nodeDescriptionBox.getValue();
        if (valueBox != null) nodeValueDraft = valueBox.getValue();
        if (costBox != null) nodeCostDraft = costBox.getValue();
    }

    /**
     * Checks text lengths, the embedded PNG, the icon file name, then the parsed numbers, and only
     * then creates or fetches the node. A rejected save therefore never leaves an empty new node
     * behind. The operation is forced to FLAT when the effect disallows percent.
     */
    private void saveNodeModal() {
        try {
            captureNodeDrafts();
            nodeNameDraft = nodeNameDraft.trim();
            nodeDescriptionDraft = nodeDescriptionDraft.trim();
            if (nodeNameDraft.length() > SkillTreeValidator.MAX_NODE_NAME_LENGTH
                    || nodeDescriptionDraft.length() > SkillTreeValidator.MAX_NODE_DESCRIPTION_LENGTH) {
                flash("Node name or description is too long");
                return;
            }
            String imageError = SkillTreeValidator.validateEmbeddedPng(nodeIconImagePngDraft);
            if (imageError != null) {
                flash(imageError, 0xFFFF9B9B);
                return;
            }
            if (nodeIconImageNameDraft != null
                    && nodeIconImageNameDraft.length() > SkillTreeValidator.MAX_NODE_ICON_NAME_LENGTH) {
                flash("Custom icon filename is too long", 0xFFFF9B9B);
                return;
            }
            // Double.parseDouble accepts "NaN" and "Infinity", which the isFinite check rejects; a
            // cost that does not fit an int throws NumberFormatException and reaches the catch
            // below.
            double value = Double.parseDouble(nodeValueDraft);
            int cost = Integer.parseInt(nodeCostDraft);
            if (!Double.isFinite(value) || Math.abs(value) > SkillTreeValidator.MAX_ABS_VALUE
                    || cost < 1 || cost > SkillTreeValidator.MAX_NODE_COST) {
                flash("Invalid value or skill-point cost");
                return;
            }
            SkillNode node = modalNodeId == null
                    ? currentTree().addNode(pendingGridX, pendingGridY)
                    : currentTree().nodes.get(modalNodeId);
            if (node == null) return;
            SkillEffectCatalog.Effect effect = SkillEffectCatalog.all().get(effectIndex);
            node.effectId = effect.id();
            node.operation = effect.percentAllowed() ? operation : SkillOperation.FLAT;
            node.value = value;
            node.skillPointCost = cost;
            node.name = nodeNameDraft;
            node.description = nodeDescriptionDraft;
            node.iconItemId = nodeIconItemDraft == null ? "" : nodeIconItemDraft;
            node.iconImagePng = nodeIconImagePngDraft == null ? "" : nodeIconImagePngDraft;
            node.iconImageName = nodeIconImageNameDraft == null ? "" : nodeIconImageNameDraft;
            node.normalizeCosmetics();
            sendSave();
            closeModalAndRebuild();
        } catch (NumberFormatException exception) {
            flash("Enter a valid number and cost");
        }
    }

    /**
     * New and rename share this dialog. The box starts empty for a new tree because closeModal
     * left nameBox null, and buildModalWidgets prefills the name only for a rename.
     */
    private void openTreeNameModal(Modal target) {
        modal = target;
        contextMenu = null;
        rebuildWidgets();
    }

    /**
     * A new tree becomes the current tree and is centered; a rename changes the current tree in
     * place. Both then save and close.
     */
    private void saveTreeNameModal() {
        String name = nameBox.getValue().trim();
        if (name.isEmpty() || name.length() > SkillTreeValidator.MAX_NAME_LENGTH) {
            flash("Tree name must be 1–64 characters");
            return;
        }
        if (modal == Modal.NEW_TREE) {
            SkillTreeDefinition tree = collection().addTree(name);
            currentTreeId = tree.id;
            canvas.center(width, height, tree);
        } else if (modal == Modal.RENAME_TREE) {
            currentTree().name = name;
        }
        sendSave();
        closeModalAndRebuild();
    }

    /**
     * Writes the current tree to this client's global library directory
     * (skill-tree/saved), keeping the existing source tree id when it replaces
     * a save of the same pack.
     */
    private void saveCurrentTreeToLibrary() {
        SkillTreeDefinition tree = currentTree();
        if (tree == null) {
            flash("No skill tree to save", 0xFFFF9B9B);
            return;
        }
        try {
            String author = "";
            if (Minecraft.getInstance().player != null) {
                author = Minecraft.getInstance().player.getName().getString();
            }
            SkillTreePack pack = SkillTreePackJson.fromTreeForLibrary(tree, author);
            Path gameDir = FabricLoader.getInstance().getGameDir();
            // Saves go to skill-tree/saved under the game directory, named by suggestedFileName,
            // so a second save of the same pack overwrites the first file.
            Path savedDir = gameDir.resolve("skill-tree").resolve("saved");
            Files.createDirectories(savedDir);
            Path output = savedDir.resolve(SkillTreePackJson.suggestedFileName(pack));
            // When the file already there belongs to the same pack id and has a source tree id,
            // the pack is built again with that id, so repeated saves keep one library identity.
            if (Files.isRegularFile(output)) {
                try {
                    SkillTreePack existing = SkillTreePackJson.fromJson(
                            Files.readString(output, StandardCharsets.UTF_8));
                    if (existing.id().equals(pack.id())
                            && existing.sourceTreeId() != null
                            && !existing.sourceTreeId().isBlank()) {
                        pack = SkillTreePackJson.fromTreeForLibrary(
                                tree, author, existing.sourceTreeId());
                    }
                } catch (RuntimeException ignored) {
                    // Preserve the ability to replace a malformed old save with
                    // a freshly generated library identity.
                }
            }
            Files.writeString(output, SkillTreePackJson.toJson(pack), StandardCharsets.UTF_8);
            flash("Saved globally — available in new worlds", 0xFF8EE6A8);
        } catch (IOException | RuntimeException exception) {
            flash("Save failed: " + exception.getMessage(), 0xFFFF9B9B);
        }
    }

    /**
     * Writes a standalone pack file under skill-tree/exports for sharing with other players.
     */
    private void exportCurrentTree() {
        SkillTreeDefinition tree = currentTree();
        if (tree == null) {
            flash("No skill tree to export", 0xFFFF9B9B);
            return;
        }
        try {
            String author = "";
            if (Minecraft.getInstance().player != null) {
                author = Minecraft.getInstance().player.getName().getString();
            }
            SkillTreePack pack = SkillTreePackJson.fromTree(tree, author);
            Path gameDir = FabricLoader.getInstance().getGameDir();
            Path exportDir = gameDir.resolve("skill-tree").resolve("exports");
            Files.createDirectories(exportDir);
            Path output = exportDir.resolve(SkillTreePackJson.suggestedFileName(pack));
            Files.writeString(output, SkillTreePackJson.toJson(pack), StandardCharsets.UTF_8);
            String shownPath;
            // Shows the path relative to the game directory when possible, or the full path if
            // relativize fails.
            try {
                shownPath = gameDir.relativize(output).toString();
            } catch (RuntimeException ignored) {
                shownPath = output.toString();
            }
            flash("Exported to " + shownPath, 0xFF8EE6A8);
        } catch (IOException | RuntimeException exception) {
            flash("Export failed: " + exception.getMessage(), 0xFFFF9B9B);
        }
    }

    private void openXpModal() {
        modal = Modal.XP;
        contextMenu = null;
        rebuildWidgets();
    }

    /**
     * Both numbers are parsed before either range is checked, so one bad field rejects the whole
     * save. renderProgressHeader passes the stored base and extra values to
     * xpRequiredForNextSkillPoint.
     */
    private void saveXpModal() {
        try {
            int xp = Integer.parseInt(xpBox.getValue());
            int extra = Integer.parseInt(xpIncreaseBox.getValue());
            if (xp < 1 || xp > SkillTreeValidator.MAX_XP_PER_POINT) {
                flash("Base XP must be between 1 and 10000000");
                return;
            }
            if (extra < 0 || extra > SkillTreeValidator.MAX_EXTRA_XP_PER_POINT) {
                flash("Extra XP must be between 0 and 10000000");
                return;
            }
            SkillTreeDefinition tree = currentTree();
            if (tree == null) return;
            tree.xpPerSkillPoint = xp;
            tree.extraXpPerSkillPoint = extra;
            sendSave();
            closeModalAndRebuild();
        } catch (NumberFormatException exception) {
            flash("Enter valid XP amounts");
        }
    }

    /**
     * At least one tree must remain, so the dialog never opens for the last tree.
     */
    private void openDeleteTreeModal() {
        if (collection().trees.size() <= 1) {
            flash("At least one skill tree must exist");
            return;
        }
        modal = Modal.DELETE_TREE;
        contextMenu = null;
        rebuildWidgets();
    }

    /**
     * After removal, ensureCurrentTree falls back to the default tree or any remaining one before
     * the view is recentered and the collection saved.
     */
    private void confirmDeleteTree() {
        String deleted = currentTreeId;
        collection().removeTree(deleted);
        currentTreeId = collection().defaultTreeId;
        ensureCurrentTree();
        canvas.center(width, height, currentTree());
        sendSave();
        closeModalAndRebuild();
    }

    /**
     * Steps through the trees in key order and wraps around with floorMod. Example: 3 trees, index
     * 0 and direction -1 give floorMod(-1, 3) = 2, the last tree. An unknown current id counts as
     * index 0.
     */
    private void cycleTree(int direction) {
        List<String> ids = new ArrayList<>(collection().trees.keySet());
        if (ids.isEmpty()) return;
        int index = ids.indexOf(currentTreeId);
        if (index < 0) index = 0;
        index = Math.floorMod(index + direction, ids.size());
        currentTreeId = ids.get(index);
        connectionStart = null;
        contextMenu = null;
        canvas.center(width, height, currentTree());
        rebuildWidgets();
    }

    /**
     * Validates the whole collection; on failure nothing is stored or sent. On success the
     * validated collection replaces the client copy, and its JSON is split into chunks. A start
     * packet carrying a fresh random transfer id and the chunk count goes first, then each chunk
     * with its index, in order.
     */
    private void sendSave() {
        SkillTreeValidator.ValidationResult validation = SkillTreeValidator.validate(collection());
        if (!validation.valid()) {
            flash("Cannot save: " + validation.error());
            return;
        }
        SkillTreeClientState.setCollection(validation.collection());
        String json = SkillTreeJson.toJson(validation.collection());
        List<String> chunks = SkillTreeTransferUtil.split(json);
        String transferId = UUID.randomUUID().toString();
        ClientPlayNetworking.send(new SaveSkillTreesStartPayload(transferId, chunks.size()));
        for (int i = 0; i < chunks.size(); i++) {
            ClientPlayNetworking.send(new SaveSkillTreesChunkPayload(transferId, i, chunks.get(i)));
        }
    }

    private SkillTreeCollection collection() { return SkillTreeClientState.collection(); }

    /**
     * Returns null when the id is null or unknown; callers check for this where no tree is
     * possible.
     */
    private SkillTreeDefinition currentTree() { return collection().trees.get(currentTreeId); }

    /**
     * Falls back first to the default tree, then to the first key, and ends with null only when
     * the collection has no trees.
     */
    private void ensureCurrentTree() {
        if (currentTreeId == null || !collection().trees.containsKey(currentTreeId)) {
            currentTreeId = collection().defaultTreeId;
            if (currentTreeId == null || !collection().trees.containsKey(currentTreeId)) {
                currentTreeId = collection().trees.keySet().stream().findFirst().orElse(null);
            }
        }
    }

    private String treeButtonLabel() {
        SkillTreeDefinition tree = currentTree();
        return tree == null ? "No Tree" : tree.name;
    }

    /**
     * Unknown ids map to 0, so a node with an unknown effect opens with the first catalog effect
     * selected.
     */
    private int indexOfEffect(String id) {
        for (int i = 0; i < SkillEffectCatalog.all().size(); i++) {
            if (SkillEffectCatalog.all().get(i).id().equals(id)) return i;
        }
        return 0;
    }

    private String effectButtonText() {
        SkillEffectCatalog.Effect effect = SkillEffectCatalog.all().get(effectIndex);
        return effect.displayName() + (effect.runtimeSupported() ? "" : " (future)") + "  ▼";
    }

    /**
     * A custom image takes precedence over a reference. A reference not found in the choice list
     * is shown as its raw id marked "(missing)".
     */
    private String iconButtonText() {
        if (nodeIconImagePngDraft != null && !nodeIconImagePngDraft.isBlank()) {
            String shown = nodeIconImageNameDraft == null || nodeIconImageNameDraft.isBlank()
                    ? "Custom image" : nodeIconImageNameDraft;
            return fitText(shown, 112) + "  ▼";
        }
        if (nodeIconItemDraft == null || nodeIconItemDraft.isBlank()) return "None  ▼";
        ensureIconChoices();
        for (IconChoice choice : iconChoices) {
            if (choice.id().equals(nodeIconItemDraft)) return choice.displayName() + "  ▼";
        }
        return nodeIconItemDraft + " (missing)  ▼";
    }

    private String operationButtonText() { return operation.displayName(); }

    /**
     * Resets every dialog field so the next dialog starts fresh. The widget references are nulled
     * because buildModalWidgets copies text from any earlier box. The node drafts are left as they
     * are; openNodeModal overwrites them.
     */
    private void closeModal() {
        modal = Modal.NONE;
        modalNodeId = null;
        pendingUnlockNodeId = null;
        valueBox = null;
        costBox = null;
        nameBox = null;
        xpBox = null;
        xpIncreaseBox = null;
        nodeNameBox = null;
        nodeDescriptionBox = null;
        effectSearchBox = null;
        iconSearchBox = null;
        backgroundSearchBox = null;
        effectButton = null;
        iconButton = null;
        operationButton = null;
        effectPickerOpen = false;
        iconPickerOpen = false;
        effectSearchDraft = "";
        iconSearchDraft = "";
        backgroundSearchDraft = "";
        effectScroll = 0;
        iconScroll = 0;
        backgroundScroll = 0;
        scrollbarDrag = ScrollbarDrag.NONE;
        scrollbarGrabOffset = 0.0;
    }

    private void closeModalAndRebuild() {
        closeModal();
        rebuildWidgets();
    }

    private void flash(String message) {
        flash(message, 0xFFFFD166);
    }

    /**
     * Each message stays visible for 2200 ms and replaces any earlier one.
     */
    private void flash(String message, int color) {
        statusMessage = message;
        statusColor = color;
        statusUntil = System.currentTimeMillis() + 2200;
    }

    /**
     * Three layouts by width: below 230 px only "SP n"; from 230 px short labels; from 360 px long
     * labels. The XP label is aligned to the right edge but never placed over the SP label. The
     * bar fill is the inner width times xp / threshold, clamped to 0..1; example: inner width 198
     * and 30/100 XP fill round(59.4) = 59 px.
     */
    private void renderProgressHeader(GuiGraphicsExtractor graphics) {
        SkillTreeDefinition tree = currentTree();
        if (tree == null) return;
        PlayerSkillProgress progress = SkillTreeClientState.progress();
        int points = progress.skillPoints(tree.id);
        int xp = progress.skillXpProgress(tree.id);
        int threshold = progress.xpRequiredForNextSkillPoint(tree.id,
                tree.xpPerSkillPoint, tree.extraXpPerSkillPoint);

        int x = 76;
        int right = width - 8;
        if (right <= x) return;
        if (width < 230) {
            graphics.text(font, Component.literal("SP " + points).getVisualOrderText(), x, 68, UI_TEXT, false);
            return;
        }

        String spLabel = width >= 360 ? "Skill Points: " + points : "SP: " + points;
        String xpLabel = width >= 360 ? "Next point: " + xp + "/" + threshold + " XP"
                : "XP: " + xp + "/" + threshold;
        graphics.text(font, Component.literal(spLabel).getVisualOrderText(), x, 63, UI_TEXT, false);
        int xpX = Math.max(x + font.width(spLabel) + 8, right - font.width(xpLabel));
        graphics.text(font, Component.literal(xpLabel).getVisualOrderText(), xpX, 63,
                UI_TEXT_DIM, false);

        int barY = 76;
        int barW = Math.max(20, right - x);
        graphics.fill(x, barY, x + barW, barY + 6, UI_DARK);
        graphics.fill(x + 1, barY + 1, x + barW - 1, barY + 5, UI_LIST);
        int innerW = Math.max(0, barW - 2);
        int filled = (int) Math.round(innerW * Math.min(1.0, Math.max(0.0, (double) xp / threshold)));
        if (filled > 0) {
            graphics.fill(x + 1, barY + 1, x + 1 + filled, barY + 5, 0xFF65D88D);
        }
    }

    /**
     * Keeps the menu 2 px inside both sides. Example: width 400 and a click at x 350 give min(400
     * - 126 - 2, 350) = 272.
     */
    private int clampContextX(int x) {
        return Math.max(2, Math.min(width - CONTEXT_W - 2, x));
    }

    /**
     * Keeps the menu below y = 92, under the header separator, and its last row 6 px above the
     * bottom. Callers pass the row count: 4 for nodes, 1 for edges. Example: height 240 with 4
     * rows caps y at 240 - 80 - 6 = 154.
     */
    private int clampContextY(int y, int rows) {
        return Math.max(92, Math.min(height - rows * CONTEXT_ROW - 6, y));
    }

    private enum Modal { NONE, NODE, NEW_TREE, RENAME_TREE, XP, BACKGROUND, DELETE_TREE, CONFIRM_UNLOCK }
    private record ModalLayout(int x, int y, int width, int height) { }
    private record EffectPickerLayout(int x, int y, int width, int height, int visibleRows) { }


    /**
     * itemY is the top of the first scrollable row, below the two pinned rows and their separator.
     */
    private record IconPickerLayout(int x, int y, int width, int height, int visibleRows, int itemY) { }
    private record IconChoice(String id, String displayName) { }
    /**
     * Scrollbar geometry in screen pixels; maxScroll is the largest scroll offset, and the metric
     * methods make it at least 1.
     */
    private record ScrollbarMetrics(int x, int trackTop, int trackHeight, int thumbY, int thumbHeight, int maxScroll) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x - 2 && mouseX < x + SCROLLBAR_W + 2
                    && mouseY >= trackTop && mouseY < trackTop + trackHeight;
        }

        boolean thumbContains(double mouseY) {
            return mouseY >= thumbY && mouseY < thumbY + thumbHeight;
        }
    }
    private record BackgroundPickerLayout(int x, int y, int width, int height, int visibleRows, int blockY) { }
    private record BlockChoice(String id, String displayName, ItemStack stack) { }
    /**
     * Header rows carry effectIndex -1; they are drawn and counted for scrolling, but clicks on
     * them are ignored.
     */
    private record EffectPickerRow(String category, int effectIndex, boolean categoryHeader) {
        static EffectPickerRow header(String category) { return new EffectPickerRow(category, -1, true); }
        static EffectPickerRow effect(String category, int effectIndex) { return new EffectPickerRow(category, effectIndex, false); }
    }
    /**
     * The factories set exactly one of nodeId and edge, and contextRows and handleContextClick use
     * that to tell node menus from edge menus.
     */
    private record ContextMenu(int x, int y, String nodeId, SkillEdge edge) {
        static ContextMenu node(int x, int y, String nodeId) { return new ContextMenu(x, y, nodeId, null); }
        static ContextMenu edge(int x, int y, SkillEdge edge) { return new ContextMenu(x, y, null, edge); }
    }
}
