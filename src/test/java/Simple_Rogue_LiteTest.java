/*
 * Runs the real Processing sketch inside a temporary sketch folder that holds a copy of the
 * project's data files. An anonymous subclass records every string passed to text() and turns exit
 * into a flag, so quitting never ends the test JVM. A registered post hook stops the loop after
 * each frame and releases a semaphore. frames() can therefore step the game one frame at a time,
 * while input handlers are called straight from the test thread between frames. play() puts each
 * gameplay test into a known start: game screen, player at (400, 400), and one harmless enemy.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;

// Drives the real sketch: its own setup() and draw() run on Processing's animation thread, one
// frame per redraw(), while the tests call its handlers between frames.
public class Simple_Rogue_LiteTest {
    /**
     * Each test gets a fresh folder, so leaderboard writes never reach the project's own data
     * folder.
     */
    @TempDir
    Path dir;
    Simple_Rogue_Lite game;
    /**
     * Set only by the overridden exitActual; stop() reads it so exit() is not called a second
     * time.
     */
    boolean exited;
    /**
     * Starts with no permits: post() adds one per finished frame, and each wait in start() or
     * frames() takes one.
     */
    final Semaphore drawn = new Semaphore(0);
    /**
     * Cleared at the start of every frame in frames(), so after frames(n) it holds only the last
     * frame's text.
     */
    final List<String> shown = new ArrayList<String>();

    @BeforeEach
    void start() throws Exception {
        // Expects a data folder in the working directory; the sketch then loads its files,
        // including leaderboard.csv, from the temporary copy.
        Files.createDirectory(dir.resolve("data"));
        for (File f : new File("data").listFiles()) {
            Files.copy(f.toPath(), dir.resolve("data").resolve(f.getName()));
        }
        game = new Simple_Rogue_Lite() {
            @Override
            public void text(String str, float x, float y) {
                // The real text() still draws, so pixel checks with get() see the full HUD.
                super.text(str, x, y);
                shown.add(str);
            }

            @Override
            public void exitActual() {
                exited = true;
            }
        };
        // Processing calls this object's post() at the end of every draw().
        game.registerMethod("post", this);
        PApplet.runSketch(new String[] {"--sketch-path=" + dir, "Simple_Rogue_Lite"}, game);
        // The first frame includes setup(), so it gets a longer wait than later frames.
        assertTrue(drawn.tryAcquire(30, TimeUnit.SECONDS), "the sketch did not draw");
    }

    // called by Processing once a frame is over; the next one waits for redraw()
    public void post() {
        // Every frame turns the loop off again, so draw() only runs after a redraw().
        game.noLoop();
        drawn.release();
    }

    @AfterEach
    void stop() {
        if (!exited) {
            game.exit();
        }
    }

    /**
     * Each redraw() must be matched by one post() within ten seconds, or the test fails.
     */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            shown.clear();
            game.redraw();
            assertTrue(drawn.tryAcquire(10, TimeUnit.SECONDS), "no frame was drawn");
        }
    }

    /**
     * The handler runs on the test thread, and one frame is then drawn so the new screen's state
     * and text are in place.
     */
    void click(int x, int y) throws Exception {
        game.mouseX = x;
        game.mouseY = y;
        game.mousePressed();
        frames(1);
    }

    /**
     * No frame is drawn here; the key counts as held until release(), as the movement test shows.
     */
    void key(char k) {
        game.key = k;
        game.keyPressed();
    }

    void release(char k) {
        game.key = k;
        game.keyReleased();
    }

    // starts a game, then clears the random first wave for one still enemy in a corner, so no new
    // wave comes
    Simple_Rogue_Lite.Player play() throws Exception {
        // Main-menu buttons sit at x 400: y 350 starts a game, 425 opens the leaderboard, 500
        // quits.
        click(400, 350);
        assertEquals("GAME SCREEN", game.current_screen);
        game.reset_game();
        // Arguments as the tests use them: x, y, width, height, health, contact damage, speed,
        // experience drop, score. Health 1, no damage, no speed and no rewards make this enemy
        // inert, far from the player at (400, 400).
        game.arena_enemies.add(game.new Basic(25, 775, 50, 50, 1, 0, 0, 0, 0));
        // Clears the position left behind by the start click.
        game.mouseX = 0;
        game.mouseY = 0;
        return game.player;
    }

    List<String> board() throws Exception {
        return Files.readAllLines(dir.resolve("data/leaderboard.csv"));
    }

    // how many Basic, Advanced, Speeder and Giant enemies the arena holds
    List<Long> kinds() {
        // isInstance counts an enemy under every listed class it belongs to.
        return Stream.of(Simple_Rogue_Lite.Basic.class, Simple_Rogue_Lite.Advanced.class, Simple_Rogue_Lite.Speeder.class,
                Simple_Rogue_Lite.Giant.class).map(k -> game.arena_enemies.stream().filter(k::isInstance).count()).toList();
    }

    @Test
    void menuButtonsLeadToTheirScreens() throws Exception {
        click(400, 425);
        assertEquals("LEADERBOARD SCREEN", game.current_screen);
        // On the leaderboard screen the button at y 750 returns to the main menu.
        click(400, 750);
        assertEquals("MAIN SCREEN", game.current_screen);
        click(400, 350);
        assertEquals("GAME SCREEN", game.current_screen);
        assertEquals(1, game.wave);
    }

    @Test
    void quitEndsTheProgram() throws Exception {
        game.mouseX = 400;
        game.mouseY = 500;
        // No frame is needed: the quit click ends the sketch inside the handler itself.
        game.mousePressed();
        assertTrue(exited);
        assertTrue(game.finished);
    }

    @Test
    void heldKeysMoveThePlayerInsideTheWindow() throws Exception {
        Simple_Rogue_Lite.Player player = play();
        key('d');
        frames(1);
        // One frame of 'd' moves the player 1.5 to the right.
        assertEquals(401.5f, player.x, 0.001f);
        key('w');
        frames(1);
        // Diagonal movement is scaled so the step is still 1.5 long: each axis moves 1.5/√2 ≈
        // 1.06.
        assertEquals(1.5f / (float) Math.sqrt(2), player.x - 401.5f, 0.001f);
        assertEquals(-1.5f / (float) Math.sqrt(2), player.y - 400, 0.001f);
        release('w');
        release('d');
        float x = player.x, y = player.y;
        frames(1);
        assertEquals(x, player.x);
        assertEquals(y, player.y);
        // Moving right from 799 leaves x at 799, so the player cannot leave the window.
        player.x = 799;
        key('d');
        frames(1);
        assertEquals(799, player.x);
    }

    @Test
    void heldButtonFiresTowardTheMouseOncePerCooldown() throws Exception {
        Simple_Rogue_Lite.Player player = play();
        game.mouseX = 400;
        game.mouseY = 100;
        game.mousePressed = true;
        // Puts the last shot a second in the past so the cooldown has passed; two frames still
        // give only one shot.
        player.last_shot_time = game.millis() - 1000;
        frames(2);
        assertEquals(1, game.player_projectiles.size());
        Simple_Rogue_Lite.Player_Projectile shot = game.player_projectiles.get(0);
        // The shot starts at the player and heads straight up toward the mouse at (400, 100), so
        // after two frames it is at (400, 398).
        assertEquals(398, shot.y, 0.001f);
        assertEquals(400, shot.x, 0.001f);
        player.last_shot_time = game.millis() - 1000;
        // A shot this close to the top leaves the screen and is removed on the same frame a new
        // one fires, so the list still holds one, but a different one.
        shot.y = 0.5f;
        frames(1);
        assertEquals(1, game.player_projectiles.size());
        assertNotSame(shot, game.player_projectiles.get(0));
    }

    @Test
    void projectilesAndContactDamageAndDefeatEnemies() throws Exception {
        Simple_Rogue_Lite.Player player = play();
        // Health 2, damage 1, 2 experience and 10 score, placed under two overlapping shots.
        Simple_Rogue_Lite.Basic target = game.new Basic(600, 600, 50, 50, 2, 1, 0, 2, 10);
        game.arena_enemies.add(target);
        game.player_projectiles.add(game.new Player_Projectile(600, 600, 15, 15, 1, 1, 0));
        game.player_projectiles.add(game.new Player_Projectile(600, 600, 15, 15, 1, 1, 0));
        frames(1);
        // Only one of the two shots is used up on the first frame.
        assertEquals(1, target.health);
        assertEquals(1, game.player_projectiles.size());
        frames(1);
        assertFalse(game.arena_enemies.contains(target));
        assertEquals(10, game.score);
        assertEquals(2, player.experience);
        assertEquals(2, game.total_experience);
        assertEquals(1, game.total_defeated);

        // Touching the player deals 3 damage (10 to 7) and removes the enemy, which counts as
        // defeated but gives no score.
        game.arena_enemies.add(game.new Basic(400, 400, 50, 50, 1, 3, 0, 0, 0));
        frames(1);
        assertEquals(7, player.health);
        assertEquals(1, game.arena_enemies.size());
        assertEquals(2, game.total_defeated);
        // After 'i', a touching enemy is still removed but deals no damage.
        key('i');
        game.arena_enemies.add(game.new Basic(400, 400, 50, 50, 1, 3, 0, 0, 0));
        frames(1);
        assertEquals(7, player.health);
        assertEquals(1, game.arena_enemies.size());
        // shot down on the frame it touches the player: counted and rewarded once
        game.arena_enemies.add(game.new Basic(400, 400, 50, 50, 1, 3, 0, 2, 10));
        game.player_projectiles.add(game.new Player_Projectile(400, 400, 15, 15, 1, 1, 0));
        frames(1);
        assertEquals(4, game.total_defeated);
        assertEquals(20, game.score);
        assertEquals(4, player.experience);
    }

    @Test
    void emptyArenaGetsAWaveSizedByLevelAndEveryTenthAGiant() throws Exception {
        Simple_Rogue_Lite.Player player = play();
        // Keeps the player away from the new wave. Clearing the arena makes the next frame spawn a
        // wave.
        player.x = -1000;
        game.arena_enemies.clear();
        frames(1);
        assertEquals(1, game.wave);
        assertEquals(List.of(2L, 1L, 1L, 0L), kinds());
        player.level = 2;
        game.wave = 9;
        game.arena_enemies.clear();
        frames(1);
        // At level 2 the next wave adds one of each normal kind and, as the tenth wave, a Giant,
        // eight enemies in all.
        assertEquals(List.of(3L, 2L, 2L, 1L), kinds());

        // The Giant is the last of the eight entries.
        Simple_Rogue_Lite.Giant giant = (Simple_Rogue_Lite.Giant) game.arena_enemies.get(7);
        // The spawn is overdue, so within two frames the Giant adds one Speeder, which gives no
        // score and no experience.
        giant.lastSpawnTime = game.millis() - 2500;
        frames(2);
        assertEquals(9, game.arena_enemies.size());
        Simple_Rogue_Lite.Enemy spawned = game.arena_enemies.get(8);
        assertTrue(spawned instanceof Simple_Rogue_Lite.Speeder);
        assertEquals(0, spawned.score_increase);
        assertEquals(0, spawned.experience_drop);
    }

    @Test
    void levelUpPausesOnAChoiceThatAClickApplies() throws Exception {
        Simple_Rogue_Lite.Player player = play();
        // Experience 17 is enough to level up: experience resets to 0 and the threshold becomes
        // 30.
        player.experience = 17;
        frames(1);
        assertEquals(2, player.level);
        assertEquals(0, player.experience);
        assertEquals(30, player.max_experience);
        assertTrue(game.is_selecting && game.is_paused);
        assertEquals(3, new HashSet<String>(Arrays.asList(game.random_stat)).size());

        // Replaces the random choices so the middle button, at y 425, selects SPEED; damage stays
        // at 1.
        game.random_stat = new String[] {"DAMAGE", "SPEED", "REGEN"};
        frames(1);
        click(400, 425);
        assertEquals(2, player.speed);
        assertEquals(1, player.damage);
        assertFalse(game.is_selecting || game.is_paused);
    }

    @Test
    void healthRegeneratesOnePointPerIntervalUnlessPaused() throws Exception {
        Simple_Rogue_Lite.Player player = play();
        player.health = 5;
        // An interval two seconds back yields exactly one point over two frames; while paused the
        // same setup yields none.
        player.last_regen_time = game.millis() - 2000;
        frames(2);
        assertEquals(6, player.health);
        key('p');
        player.last_regen_time = game.millis() - 2000;
        frames(1);
        assertEquals(6, player.health);
    }

    @Test
    void deathSavesTheRunOnceAndItsButtonsLeadOn() throws Exception {
        Simple_Rogue_Lite.Player player = play();
        game.score = 42;
        game.total_defeated = 3;
        game.total_experience = 7;
        player.health = 0;
        // Death is handled over these frames: the run is saved once, with its numbers written as
        // decimals.
        frames(2);
        assertEquals("DEATH SCREEN", game.current_screen);
        assertEquals(List.of("Score,Defeated,Experience", "42.0,3.0,7.0"), board());
        assertTrue(shown.contains("DEAD"));

        // a fixed seed keeps the new wave off the player on its first frame
        game.randomSeed(1);
        // Death-screen buttons: y 350 starts a new run, 425 goes to the main menu, 500 opens the
        // leaderboard.
        click(400, 350);
        assertEquals("GAME SCREEN", game.current_screen);
        assertEquals(0, game.score);
        assertFalse(game.is_dead);
        game.player.health = 0;
        frames(2);
        click(400, 425);
        assertEquals("MAIN SCREEN", game.current_screen);
        click(400, 350);
        game.player.health = 0;
        frames(2);
        click(400, 500);
        assertEquals("LEADERBOARD SCREEN", game.current_screen);
    }

    @Test
    void leaderboardKeepsTheTopTenByScoreAndNamesTheMostDefeated() throws Exception {
        // Twelve runs scoring 10 to 120, where defeated equals the run number except the 20-score
        // run, which has 50.
        StringBuilder csv = new StringBuilder("Score,Defeated,Experience\n");
        for (int i = 1; i <= 12; i++) {
            csv.append(i * 10).append(',').append(i == 2 ? 50 : i).append(",1\n");
        }
        Files.writeString(dir.resolve("data/leaderboard.csv"), csv);
        // The sketch loaded its table at startup, so the rewritten file has to be loaded again by
        // hand.
        game.table = game.loadTable("data/leaderboard.csv", "header");
        click(400, 425);
        List<String> rows = board();
        // Opening the leaderboard sorts by score, keeps ten rows and writes them back. The 10- and
        // 20-score runs drop out, so the 50-defeated run no longer counts toward the most-defeated
        // line.
        assertEquals(11, rows.size());
        assertEquals("120.0,12.0,1.0", rows.get(1));
        assertEquals("30.0,3.0,1.0", rows.get(10));
        assertFalse(shown.contains("Most defeated enemies in a run is: 50"));
        assertTrue(shown.contains("Most defeated enemies in a run is: 12"));

        Files.writeString(dir.resolve("data/leaderboard.csv"), "Score,Defeated,Experience\n5,0,0\n");
        // This file was not reloaded by hand, yet the next frame shows its single zero-defeated
        // run.
        frames(1);
        assertTrue(shown.contains("None Defeated"));
    }

    @Test
    void pauseStopsEnemiesProjectilesShootingAndBossSpawns() throws Exception {
        Simple_Rogue_Lite.Player player = play();
        Simple_Rogue_Lite.Basic walker = game.new Basic(600, 400, 50, 50, 1, 0, 1, 0, 0);
        game.arena_enemies.add(walker);
        Simple_Rogue_Lite.Giant giant = game.new Giant(700, 100, 75, 75, 100, 0, 0, 0, 0, "GIANT");
        // The Giant's spawn is already due when the pause starts.
        giant.lastSpawnTime = game.millis() - 2500;
        game.arena_enemies.add(giant);
        game.player_projectiles.add(game.new Player_Projectile(400, 200, 15, 15, 1, 1, 1));
        game.mousePressed = true;
        player.last_shot_time = game.millis() - 1000;
        key('p');
        // While paused, the walker, the shot, firing and the Giant's spawn all stay still: only
        // the corner enemy, walker and Giant are present.
        frames(1);
        assertEquals(600, walker.x);
        assertEquals(200, game.player_projectiles.get(0).y);
        assertEquals(1, game.player_projectiles.size());
        assertEquals(3, game.arena_enemies.size());
        key('p');
        frames(1);
        // After unpausing, one frame moves the walker 1 toward the player, fires a shot and lets
        // the Giant spawn its Speeder.
        assertEquals(599, walker.x);
        assertEquals(2, game.player_projectiles.size());
        assertTrue(game.arena_enemies.get(3) instanceof Simple_Rogue_Lite.Speeder);
    }

    @Test
    void debugKeysChangeTheGame() throws Exception {
        Simple_Rogue_Lite.Player player = play();
        key('c');
        // These debug keys act inside the handler, with no frame needed; 'l' only shows its
        // level-up on the next frame.
        assertTrue(game.arena_enemies.isEmpty());
        key('h');
        assertTrue(game.display_hitbox);
        key('l');
        frames(1);
        assertEquals(2, player.level);
        assertTrue(game.is_selecting);
        key('e');
        assertEquals(10000000, player.max_experience);
        // every stat rises 100 times, but speed, projectile speed and fire rate stop at their caps
        key('m');
        assertEquals(102, player.level);
        // From a start of 10 health and 1 damage, each of the 100 rises adds 5 health and 0.5
        // damage.
        assertEquals(510, player.max_health);
        assertEquals(51, player.damage);
        assertEquals(25.5f, player.regen);
        assertEquals(List.of(30f, 30f, 30f), List.of(player.speed, player.proj_speed, player.firerate));
        key('r');
        // 'r' builds a new player at level 1 and clears the hitbox and selection flags.
        assertNotSame(player, game.player);
        assertEquals(1, game.player.level);
        assertFalse(game.display_hitbox || game.is_selecting);
        key('k');
        frames(1);
        assertEquals("DEATH SCREEN", game.current_screen);
        // 'k' kills the player, and the death saves one run under the header.
        assertEquals(2, board().size());
    }

    @Test
    void hudDrawsTheStatsAndBarsFromTheState() throws Exception {
        Simple_Rogue_Lite.Player player = play();
        player.health = 5;
        // A fresh regen time keeps health at 5 during this frame.
        player.last_regen_time = game.millis();
        game.score = 30;
        frames(1);
        assertTrue(shown.contains("HEALTH: 5.0 / 10.0 (MAX ∞)"));
        assertTrue(shown.contains("SCORE: 30"));
        // get() reads the drawn frame: at half health the point at height 700 is red and the one
        // at 450 is black.
        assertEquals(0xFFFF0000, game.get(780, 700));
        assertEquals(0xFF000000, game.get(780, 450));
    }
}
