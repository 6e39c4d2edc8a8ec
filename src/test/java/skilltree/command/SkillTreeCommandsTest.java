/*
 * Runs the /skilltree commands as console lines in a running game and checks either the printed
 * text or the player's attached progress. Each test passes InGame.run the name of a static
 * scenario method below, and that method takes the host and the captured output. A scenario first
 * joins Player1, with or without op, and reads the default tree id from the server's saved data.
 * It then issues commands in a fixed order, and each step depends on the balance the previous step
 * left behind. The printed stream only grows, so checks for later output either search the whole
 * text or take a substring from a recorded size.
 */
package skilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import skilltree.InGame;
import skilltree.data.PlayerSkillProgressAttachments;
import skilltree.data.SkillTreeSavedData;
import skilltree.progression.PlayerSkillProgress;
import standin.host.GameHost;

/**
 * Job 14: the /skilltree commands run through the game's dispatcher as the local player.
 */
class SkillTreeCommandsTest {
    /**
     * JUnit gives each test its own temporary directory, and it serves as the game directory, so
     * the two scenarios never share one.
     */
    @TempDir
    Path gameDir;

    @Test
    void gamemasterManagesPoints() throws Throwable {
        InGame.run(gameDir, SkillTreeCommandsTest.class, "manage");
    }

    static void manage(GameHost game, ByteArrayOutputStream printed) throws Exception {
        game.line("join Player1 op");
        String tree = SkillTreeSavedData.get(game.server()).collection().defaultTreeId;
        game.line("/skilltree trees");
        // The trees listing prints each entry as "<id>: <name>", and the default tree carries a
        // trailing "(default)" marker.
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains(tree + ": Default (default)"));
        game.line("/skilltree points add Player1 " + tree + " 5");
        assertEquals(5, progress(game).skillPoints(tree));
        // The balance is 5 at this point, and removing 9 is expected to report 5 removed, so the
        // removal stops at the current balance instead of going negative.
        game.line("/skilltree points remove Player1 " + tree + " 9");
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("Removed 5 skill points"));
        game.line("/skilltree points set Player1 " + tree + " 3");
        game.line("/skilltree info Player1");
        // The info line reports the balance of 3 that set just wrote, and 0 unlocked nodes because
        // no node was ever unlocked.
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("3 skill points and 0 unlocked nodes"));
        game.line("/skilltree reset Player1 " + tree);
        assertEquals(0, progress(game).skillPoints(tree));
        // The xp line gives the player experience, so the tree-less reset below has skill XP
        // progress in the default tree to clear.
        game.line("xp 250");
        game.line("/skilltree reset Player1");
        assertEquals(0, progress(game).skillXpProgress(tree));

        // Refusals change nothing.
        game.line("/skilltree points set Player1 " + tree + " 4");
        // Remembering the current size means the substring below holds only the output of the
        // three refusals.
        int before = printed.size();
        game.line("/skilltree points add Player1 \"nope:tree\" 2");
        game.line("/skilltree points add Nobody " + tree + " 2");
        // The amount argument has a minimum of 1, so 0 is rejected by the argument parser with its
        // standard bound message before the command body runs.
        game.line("/skilltree points add Player1 " + tree + " 0");
        String refusals = printed.toString(StandardCharsets.UTF_8).substring(before);
        assertTrue(refusals.contains("Unknown skill tree: nope:tree"), refusals);
        assertTrue(refusals.contains("No player was found"), refusals);
        assertTrue(refusals.contains("Integer must not be less than 1, found 0"), refusals);
        assertEquals(4, progress(game).skillPoints(tree));
    }

    private static PlayerSkillProgress progress(GameHost game) {
        // Reads the progress attachment straight off the joined player, while refused reads it
        // through PlayerSkillProgressAttachments.load.
        return game.player(null).getAttached(PlayerSkillProgressAttachments.PROGRESS);
    }

    @Test
    void playersWithoutGamemasterPermissionAreRefused() throws Throwable {
        InGame.run(gameDir, SkillTreeCommandsTest.class, "refused");
    }

    /**
     * Without op the /skilltree subcommands are not offered to the player, so the dispatcher
     * reports the line as an unknown or incomplete command and the balance stays 0.
     */
    static void refused(GameHost game, ByteArrayOutputStream printed) throws Exception {
        game.line("join Player1");
        String tree = SkillTreeSavedData.get(game.server()).collection().defaultTreeId;
        game.line("/skilltree points add Player1 " + tree + " 5");
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("Unknown or incomplete command"));
        assertEquals(0, PlayerSkillProgressAttachments.load(game.player(null)).skillPoints(tree));
    }
}
