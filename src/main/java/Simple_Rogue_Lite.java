import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.Table;
import processing.data.TableRow;

// Simple_Rogue_Lite is a minimalist rogue-lite game. In this game movement is controlled by the
//    WASD keys and shooting is controlled by the mouse button. For each enemy defeated
//    the player gains experience and points are added to their score. The player levels up
//    once they reach a certain amount of experience. Once the player levels up they can choose
//    from three random stat upgrades such as speed, damage, health, etc. When the player dies
//    their score, total defeated enemies and total experience are saved to the leaderboard.
//    The goal of the game is for the player to survive for as long as possible, improve your score
//    and compare total defeated enemies vs other plays on the leaderboard.
// Design decisions: 
//    - keys are used to move the player sprite in a way that gives the player full control
//    - whenever the arena is empty a new wave of enemies is spawned immediately to add a sense of urgency to the player
//    - once the player levels up, the game pauses while a stat selection table is shown
//    - player simply fires projectiles towards the mouse in a straight line until the projectile
//        leaves the display or it collides with an enemy
//    - when a collision occurs, the condition to check for the collision is if there is an overlap from the parameters of the two shapes hitboxes
public class Simple_Rogue_Lite extends PApplet {
    /**
     * Replaced by a new Player object in reset_player(), so nothing should keep its own reference
     * to the old one across a reset.
     */
    Player player;
    Button start_button, main_button, leaderboard_button, quit_button;
    Button select_button_1, select_button_2, select_button_3;
    int score = 0, wave = 0;
    float total_defeated, total_experience;
    float difficulty = 1;
    /**
     * is_reset is cleared by mousePressed() on every screen change, so draw() runs reset_game()
     * exactly once when a screen is entered.
     */
    boolean display_hitbox = false, is_paused = false, is_dead = false, is_selecting = false, is_reset = false, is_invincible = false;
    /**
     * Compared with == and != in mousePressed(), which checks identity, so assign only the string
     * literals used here; literals with equal text are the same object.
     */
    String current_screen;
    String[] random_stat;
    /**
     * Enemies are only removed through the deferred list in enemy_updates() or by clear(); a Boss
     * appends to this list while it is being walked.
     */
    ArrayList<Enemy> arena_enemies = new ArrayList<Enemy>();
    ArrayList<Player_Projectile> player_projectiles = new ArrayList<Player_Projectile>();
    
    PFont font;
    PImage background;
    PImage death_effect_image;
    Table table;
    PImage player_image;
    PImage player_projectile_image;
    PImage basic_left_image, basic_right_image;
    PImage advanced_left_image, advanced_right_image;
    PImage speeder_left_image, speeder_right_image;
    PImage giant_left_image, giant_right_image;

    // sets the window size
    public void settings() {
        size(800, 800);
    }
    // initial set-up, creates the font, loads the images and leaderboard, and creates the player object
    public void setup() {
        frameRate(60);
        background(125);
        noStroke();
        font = createFont("PipersPlayroom.ttf", 128);
        textFont(font);
        background = loadImage("paper.jpg");
        death_effect_image = loadImage("Death_Effect.png");
        player_image = loadImage("Player.png");
        player_projectile_image = loadImage("Player-Projectile.png");
        basic_left_image = loadImage("Basic-Left.png");
        basic_right_image = loadImage("Basic-Right.png");
        advanced_left_image = loadImage("Advanced-Left.png");
        advanced_right_image = loadImage("Advanced-Right.png");
        speeder_left_image = loadImage("Speeder-Left.png");
        speeder_right_image = loadImage("Speeder-Right.png");
        giant_left_image = loadImage("Giant-Left.png");
        giant_right_image = loadImage("Giant-Right.png");
        current_screen = "MAIN SCREEN";
        table = loadTable("data/leaderboard.csv", "header");
        player = new Player();
        start_button = new Button();
        leaderboard_button = new Button();
        main_button = new Button();
        quit_button = new Button();
    }

    // main drawing function, checks which screen should be displayed and calls draw function for that screen
    public void draw() {
        // Each case resets the game only on its first frame after a screen change; later frames
        // just redraw.
        switch (current_screen) {
            case "MAIN SCREEN":
                if (is_reset == false) {
                    reset_game();
                    reset_buttons();
                }
                draw_main_screen();
                break;
            case "GAME SCREEN":
                if (is_reset == false) {
                    reset_game();
                    reset_buttons();
                }
                draw_game_screen();
                break;
            case "DEATH SCREEN":
                // No background() call here, so the last game frame stays visible underneath the
                // death text.
                if (is_dead) {
                    draw_death_screen();
                }
                break;
            case "LEADERBOARD SCREEN":
                if (is_reset == false) {
                    reset_game();
                    reset_buttons();
                    // Sorting also trims the table to 10 rows and writes it back to the CSV.
                    sort_leaderboard();
                }
                draw_leaderboard_screen();
                break;
        }
    }

    // draws the main game screen
    public void draw_game_screen() {
        // Order matters: spawning before enemy updates means an empty arena is refilled in the
        // same frame; player_updates() runs last so that is_dead is already set when it is checked
        // below.
        background(background);
        difficulty_logic();
        enemy_updates();
        projectile_updates();
        player_updates();
        player.display_stats();

        // The level-up buttons are rebuilt every frame from random_stat, so the three choices stay
        // fixed until one is clicked.
        if (is_selecting && !is_dead) {
            is_paused = true;
            textAlign(CENTER, CENTER);
            fill(0);
            textSize(20);
            text("CHOOSE A STAT TO INCREASE", width / 2, (height / 2) - 125);
            textSize(60);
            text("LEVEL UP", width / 2, (height / 2) - 200);
            select_button_1 = new Button(width/2 - 150, height/2 - 75, 300, 50, color(0, 0, 0, 150), color(255), random_stat[0]);
            select_button_2 = new Button(width/2 - 150, height/2, 300, 50, color(0, 0, 0, 150), color(255), random_stat[1]);
            select_button_3 = new Button(width/2 - 150, height/2 + 75, 300, 50, color(0, 0, 0, 150), color(255), random_stat[2]);
            select_button_1.display();
            select_button_2.display();
            select_button_3.display();
        }
        // player_updates() has already saved the score this frame, so the switch to the death
        // screen happens right after the single save.
        if (is_dead) {
            player.health = 0;
            is_paused = true;
            current_screen = "DEATH SCREEN";
        }
        if (is_paused && !is_dead && !is_selecting) {
            textSize(70);
            textAlign(CENTER, CENTER);
            fill(0);
            text("PAUSED", width/2, height/2);
        }
        textSize(25);
        textAlign(CENTER, CENTER);
        fill(0);
        text("SCORE: " + score, width/2, 50);
    }

    // draws the main menu screen
    public void draw_main_screen() {
        textSize(70);
        textAlign(CENTER, CENTER);
        background(background);
        fill(0);
        text("SCRIBBLE SURVIVAL", width / 2, (height / 2) - 150);

        // set up buttons 
        start_button = new Button(width/2 - 100, height/2 - 75, 200, 50, color(0, 0, 0, 150), color(255), "START GAME");
        leaderboard_button = new Button(width/2 - 100, height/2, 200, 50, color(0, 0, 0, 150), color(255), "LEADERBOARD");
        quit_button = new Button(width/2 - 100, height/2 + 75, 200, 50, color(0, 0, 0, 150), color(255), "QUIT");
        start_button.display();
        leaderboard_button.display();
        quit_button.display();
    }

    // draws the death screen
    public void draw_death_screen() {
        textSize(70);
        textAlign(CENTER, CENTER);
        fill(125, 0, 0);
        text("DEAD", width / 2, (height / 2) - 150);

        // sets up buttons for death screen
        start_button = new Button(width/2 - 100, height/2 - 75, 200, 50, color(120, 0, 0, 255), color(255), "PLAY AGAIN");
        main_button = new Button(width/2 - 100, height/2, 200, 50, color(120, 0, 0, 255), color(255), "MAIN MENU");
        leaderboard_button = new Button(width/2 - 100, height/2 + 75, 200, 50, color(120, 0, 0, 255), color(255), "LEADERBOARD");
        start_button.display();
        main_button.display();
        leaderboard_button.display();
    }

    // draws the leaderboard screen
    public void draw_leaderboard_screen() {
        textSize(70);
        textAlign(CENTER, CENTER);
        background(background);
        fill(0);
        text("LEADERBOARD", width / 2, (height / 2) - 360);

        // Load the CSV file with header
        table = loadTable("data/leaderboard.csv", "header");

        // Draw the top 10 highest scores with colored panels
        float start_y = 100;
        float row_height = 50;
        int count = 1;
        // The table is already sorted by Score, highest first, and holds at most 10 rows, so count
        // is the rank.
        for (TableRow row : table.rows()) {
            float leaderboard_score = row.getFloat("Score");
            float leaderboard_defeated = row.getFloat("Defeated");
            float leaderboard_experience = row.getFloat("Experience");

            // Calculate the color for the panel based on the ranking
            if (count == 1) {
                fill(200, 200, 0, 200); // Gold for rank 1
            } else if (count == 2) {
                fill(150, 150, 130, 200); // Silver for rank 2
            } else if (count == 3) {
                fill(160, 80, 0, 200); // Bronze for rank 3
            } else {
                fill(0, 0, 0, 150); // Default black for other ranks
            }

            // Draw the score panel
            rectMode(CENTER);
            rect(width / 2, start_y, 400, row_height - 15);

            // Display the score values in white text
            fill(255);
            textSize(24);
            textAlign(CENTER, CENTER);
            text(count + ". Score: " + (int) leaderboard_score + ", Defeated: " + (int) leaderboard_defeated + ", Experience: " + (int) leaderboard_experience, width / 2, start_y);

            start_y += row_height;
            count++;
        }

        // Find the highest "defeated" enemies from saved data and display it on the leaderboard screen
        search_leaderboard_by_defeated();

        start_button = new Button(width/2 - 100, height/2 + 250, 200, 50, color(0, 0, 0, 150), color(255), "START GAME");
        main_button = new Button(width/2 - 100, height/2 + 325, 200, 50, color(0, 0, 0, 150), color(255), "MAIN MENU");
        start_button.display();
        main_button.display();
    }

    // sets the enemy spawner logic
    public void difficulty_logic() {
        // Level 1 gives difficulty 0.667, so a wave has 2 Basic (0 and 1 are below 1.33), 1
        // Advanced and 1 Speeder; level 2 gives 1.333, so 3 Basic, 2 Advanced and 2 Speeders.
        difficulty = player.level / 1.5f;
        // A new wave spawns only once every enemy is gone, including Speeders spawned by a Boss.
        if (arena_enemies.isEmpty()) {
            wave++;
            for (int i = 0; i < (2 * difficulty); i++) {
                arena_enemies.add(new Basic());
            }
            for (int i = 0; i < (1 * difficulty); i++) {
                arena_enemies.add(new Advanced());
            }
            for (int i = 0; i < (1 * difficulty); i++) {
                arena_enemies.add(new Speeder());
            }
            // Every tenth wave adds one Giant on top of the normal spawn.
            if (wave % 10 == 0) {
                arena_enemies.add(new Giant());
            }
        }
    }

    // updates the enemy state, moves them toward the player, checks for collisions between enemies and player projectiles
    public void enemy_updates() {
        // Deaths are collected and applied after the loop so that removal does not shift indices
        // still to be visited.
        ArrayList<Enemy> enemies_to_remove = new ArrayList<Enemy>();
        // Walking backwards means a Speeder a Boss appends during display() lands past the current
        // index and is first updated next frame.
        for (int i = arena_enemies.size() - 1; i >= 0; i--) {
            Enemy enemy = arena_enemies.get(i);
            enemy.display();
            if (display_hitbox) {
                enemy.display_hitbox();
            }
            enemy.update(player);

            // Check for collisions with player projectiles
            for (int j = player_projectiles.size() - 1; j >= 0; j--) {
                Player_Projectile projectile = player_projectiles.get(j);
                if (projectile.collision(enemy)) {
                    // The projectile is removed before damage is applied; the break lets at most
                    // one projectile hit each enemy per frame.
                    player_projectiles.remove(j);
                    enemy.take_damage(projectile);
                    start_hit_effect(enemy.x, enemy.y, 5);

                    if (enemy.health <= 0) {
                        enemies_to_remove.add(enemy);
                    }
                    break; // Break out of the loop after a collision
                }
            }

            // Check for collisions with the player
            if (player.collision(enemy)) {
                if (!is_invincible) { 
                    player.take_damage(enemy);
                }
                start_hit_effect(enemy.x, enemy.y, 5);
                if (!enemies_to_remove.contains(enemy)) {
                    enemies_to_remove.add(enemy); // Mark the enemy for removal
                }
            }
        }

        // Remove defeated enemies and give the player experience
        for (Enemy enemy : enemies_to_remove) {
            total_defeated++;
            start_death_effect(enemy.x, enemy.y);
            enemy.give_experience(player);
            enemy.give_score_increase();
            arena_enemies.remove(enemy);
        }
    }

    // updates the player projectiles state
    public void projectile_updates() {
        // player shooting method that creates a new Player_Projectile instance 
        player.shoot();

        // display and move player projectiles every frame
        for (int i = player_projectiles.size() - 1; i >= 0; i--) {
            Player_Projectile projectile = player_projectiles.get(i);
            projectile.display();
            if (display_hitbox) {
                projectile.display_hitbox();
            }
            projectile.update(); 
        
            // if projectile leaves the screen then it is removed
            if (projectile.x < 0 || projectile.x > width || projectile.y < 0 || projectile.y > height) {
                player_projectiles.remove(i);
            }
        }
    }

    // updates the player state
    public void player_updates() {
        // display, move, and regen the player every frame
        // check for level up, if level up then enter stat selection mode
        player.display();
        if (display_hitbox) {
            player.display_hitbox();
        }
        player.update();
        player.check_regen();
        update_effects();
        // Checked only while alive, so experience gained on the killing frame does not open the
        // stat selection over the death screen.
        if (player.check_level_up() && !is_dead) {
            is_selecting = true;
            random_stat = player.random_stat();
        }
        // Runs on the frame health first reaches zero; the screen then changes to the death
        // screen, so the score is saved once.
        if (player.health <= 0) {
            save_score(score);
            is_dead = true;
        }
    }

    // resets the player and changes some main game variables values to default
    public void reset_game() {
        score = 0;
        wave = 0;
        total_defeated = 0;
        total_experience = 0;
        // Overwritten by difficulty_logic() on the next game frame.
        difficulty = 0;
        display_hitbox = false;
        is_paused = false;
        is_dead = false;
        is_selecting = false;
        is_invincible = false;
        arena_enemies.clear();
        player_projectiles.clear();
        // Must run before is_reset is set, and replaces the outer player field with a new object.
        player.reset_player();
        effects.clear();
        is_reset = true;
    }

    // saves the player stats upon player death
    public void save_score(int score) {
        // Rows are appended unsorted; sort_leaderboard() below orders and trims them.
        TableRow new_row = table.addRow();
        new_row.setFloat("Score", score);   
        new_row.setFloat("Defeated", total_defeated);      
        new_row.setFloat("Experience", total_experience);      

        // Save the updated table to the CSV file
        saveTable(table, "data/leaderboard.csv");

        // Sort the leaderboard
        sort_leaderboard();
    }

    // sorts the leaderboard with a bubble sort, if more than 10 player scores are saved then the lowest scores are removed
    public void sort_leaderboard() {
        int rowCount = table.getRowCount();
        for (int i = 0; i < rowCount - 1; i++) {
            for (int j = 0; j < rowCount - i - 1; j++) {
                // Get the rows at index j and j+1
                TableRow row1 = table.getRow(j);
                TableRow row2 = table.getRow(j + 1);

                // Extract the score values from the rows
                float score1 = row1.getFloat("Score");
                float score2 = row2.getFloat("Score");

                // Compare the scores and swap the rows if necessary 
                if (score1 < score2) {
                    // Swap the "Score," "Defeated," and "Experience" values between row1 and row2
                    float temp_score = row1.getFloat("Score");
                    float temp_defeated = row1.getFloat("Defeated");
                    float temp_experience = row1.getFloat("Experience");

                    row1.setFloat("Score", row2.getFloat("Score"));
                    row1.setFloat("Defeated", row2.getFloat("Defeated"));
                    row1.setFloat("Experience", row2.getFloat("Experience"));

                    row2.setFloat("Score", temp_score);
                    row2.setFloat("Defeated", temp_defeated);
                    row2.setFloat("Experience", temp_experience);
                }
            }
        }

        // Limit the leaderboard to the top 10 scores
        while (table.getRowCount() > 10) {
            table.removeRow(table.getRowCount() - 1);
        }

        // Save the updated table to the CSV file
        saveTable(table, "data/leaderboard.csv");
    }

    // searches the leaderboard scores and finds the highest defeated
    public void search_leaderboard_by_defeated() {
        // A value of -1 means no row beat the starting value of 0, so a board whose runs all
        // defeated nothing shows "None Defeated".
        int highest_defeated_index = -1;
        float highest_defeated = 0;

        // Iterate through the rows and find the row with the highest "Defeated" value
        for (int i = 0; i < table.getRowCount(); i++) {
            TableRow row = table.getRow(i);
            float defeated = row.getFloat("Defeated");
            // The strict comparison keeps the first row on ties, which is the higher score since
            // the table is sorted.
            if (defeated > highest_defeated) {
                highest_defeated = defeated;
                highest_defeated_index = i;
            }
        }

        fill(150, 0, 0, 150);
        rectMode(CENTER);
        rect(width/2, height / 2 + 210, 450, 30);
        fill(255);
        textSize(24);
        textAlign(CENTER, CENTER);
        if (highest_defeated_index != -1) {
            TableRow highest_defeated_row = table.getRow(highest_defeated_index);
            float defeated = highest_defeated_row.getFloat("Defeated");
            text("Most defeated enemies in a run is: " + (int) defeated, width / 2, height / 2 + 210);
        } else {
            text("None Defeated", width / 2, height / 2 + 210);
        }
    }   

    // replaces the menu buttons with default buttons that cannot be clicked until a screen sets them up again
    public void reset_buttons() {
        start_button = null;
        leaderboard_button = null;
        main_button = null;
        quit_button = null;
        start_button = new Button();
        main_button = new Button();
        leaderboard_button = new Button();
        quit_button = new Button();
    }

    // checks buttons and player stat selection
    public void mousePressed() {
        // Menu buttons are checked only outside the game, and every button left from a previous
        // screen is still checked, so placeholders keep stale ones from firing.
        if (current_screen != "GAME SCREEN") {
            if (start_button.is_clicked()) {
                current_screen = "GAME SCREEN";
                is_reset = false;
            }
            if (main_button.is_clicked()) {
                current_screen = "MAIN SCREEN";
                is_reset = false;
            }
            if (leaderboard_button.is_clicked()) {
                current_screen = "LEADERBOARD SCREEN";
                is_reset = false;
            }
            if (quit_button.is_clicked()) {
                exit();
            }
        }
        // Each branch applies its stat and ends selection; the buttons do not overlap, so at most
        // one branch fires per click.
        if (!is_dead && current_screen == "GAME SCREEN" && is_selecting) { 
            if (select_button_1.is_clicked()) {
                player.increase_stat(random_stat[0]);
                is_selecting = false;
                is_paused = false;
            }
            if (select_button_2.is_clicked()) {
                player.increase_stat(random_stat[1]);
                is_selecting = false;
                is_paused = false;
            }
            if (select_button_3.is_clicked()) {
                player.increase_stat(random_stat[2]);
                is_selecting = false;
                is_paused = false;
            }            
        }
    }

    // movement and debug
    public void keyPressed() {
        // Movement keys are forwarded on every screen; the debug keys below also work outside the
        // game screen.
        player.keyPressed();
        // clears all enemies from the arena
        if (key == 'c') {
            arena_enemies.clear();
        }
        // toggles pause in main game
        if (key == 'p') {
            if (is_paused){
                is_paused = false;
            } else {
                is_paused = true;
            } 
        }
        // resets game in debug mode
        if (key == 'r') {
            reset_game();
        }
        // trigger level up in debug mode
        if (key == 'l') {
            // The level-up itself happens in check_level_up() on the next game frame.
            player.experience = player.max_experience;
        }
        // toggles invincibility in debug mode
        if (key == 'i') {
            is_invincible = !is_invincible;
        }
        // kills player in debug mode
        if (key == 'k') {
            // Setting health below zero lets player_updates() save the score and mark death on the
            // next frame.
            player.health = -100;
            is_dead = true;
        }
        // toggles hitbox display in debug mode
        if (key == 'h') {
            display_hitbox = !display_hitbox;
        }
        // prevents levelups by setting the required experience to an extremely high value in debug mode
        if (key == 'e') {
            // check_level_up() still adds 15 to this value if the level is reached.
            player.max_experience = 10000000;
        }
        // increases every stat and the level 100 times in debug mode
        if (key == 'm') {
            int max_level = 100;
            for (int i = 0; i < max_level; i++) {
                player.increase_stat("MAX HEALTH");
                player.increase_stat("REGEN");
                player.increase_stat("DAMAGE");
                player.increase_stat("SPEED");
                player.increase_stat("PROJECTILE SPEED");
                player.increase_stat("FIRERATE");
                player.level++;
            }
        }
    }
    public void keyReleased() {
        player.keyReleased();
    }

    // ensures Display interface for all classes that can be displayed
    interface Display {
        public void display();
    }

    // ensures Move method for Entity class for move method
    interface Moveable {
        public void move(float add_x, float add_y);
    }
    
    // Entity abstract class, basis for all objects that display, collide, and take damage
    //    - handles movement, collisions, and the health aspects of an entity
    abstract class Entity implements Moveable, Display {
        /**
         * prev_x holds x from before the last move and is used only to pick the facing direction.
         */
        float x, y, add_x, add_y, prev_x;
        float health, damage, speed;
        float hitbox_width, hitbox_height;

        // Boolean variables to track sprite facing direction
        boolean facing_left = false;
        boolean facing_right = true;

        // parameterized constructor for entity, entity contains position, hitbox, health, and damage values
        Entity(float x, float y, float hitbox_width, float hitbox_height, float health, float damage, float speed) {
            this.x = x;
            this.y = y;
            this.hitbox_width = hitbox_width;
            this.hitbox_height = hitbox_height;
            this.health = health;
            this.damage = damage; 
            this.speed = speed;
        }

        // default constructor for entity, spawns the entity at the halfway point of the window, has a small default hitbox, sets health to 25 and damage and speed to 1.
        Entity() {
            // Width 25 and height 25, health 25, damage 1, speed 1.
            this(width / 2, height / 2, 25, 25, 25, 1, 1);
        }

        // moves the entity if it exists
        @Override
        public void move(float add_x, float add_y) {
            this.add_x = add_x;
            this.add_y = add_y;
            prev_x = x;
            x += add_x;
            y += add_y;

            // Update facing direction based on movement
            if (x < prev_x) { // Moving left
                facing_left = true;
                facing_right = false;
            } else if (x > prev_x) { // Moving right
                facing_left = false;
                facing_right = true;
            }
        }

        // checks for collisions between an entity and another entity
        public boolean collision(Entity other) {
            // Axis-aligned boxes centred on x and y: hitbox_width spans x and hitbox_height spans
            // y.
            float left1 = x - hitbox_width / 2f;
            float right1 = x + hitbox_width / 2f;
            float top1 = y - hitbox_height / 2f;
            float bottom1 = y + hitbox_height / 2f;
            float left2 = other.x - other.hitbox_width / 2f;
            float right2 = other.x + other.hitbox_width / 2f;
            float top2 = other.y - other.hitbox_height / 2f;
            float bottom2 = other.y + other.hitbox_height / 2f;

            // Strict comparisons, so boxes that only share an edge do not collide.
            if (left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2) {
                return true;
            } else {
                return false;
            }
        }

        // decreases this instance of the class's health based on another instance of the class's damage
        public void take_damage(Entity other) {
            this.health -= other.damage;
        }

        // displays an entities hitpoxes in a manner that conforms to the drawing style of the game, and is not over-complicated
        public void display_hitbox() {
            float left = x - hitbox_width / 2f;
            float right = x + hitbox_width / 2f;
            float top = y - hitbox_height / 2f;
            float bottom = y + hitbox_height / 2f;

            stroke(0);
            line(left, top, right, top);
            line(right, top, right, bottom);
            line(right, bottom, left, bottom);
            line(left, bottom, left, top);
            noStroke();
        }

        // turns off the ability for outline, uses the CENTER parameter as x and y values to draw the shape
        public void display() {
            noStroke();
            rectMode(CENTER);
        }
    }

    // Enemy abstract class, basis for all enemy objects
    //    - constructors provide parameter default and parameterized
    abstract class Enemy extends Entity {
        float experience_drop, score_increase;

        // parameterized constructor for enemy, initializes enemy to x and y position, adds hitbox and health, damage, and speed and experience and score
        Enemy(float x, float y, float hitbox_width, float hitbox_height, float health, float damage, float speed, float experience_drop, float score_increase) {
            super(x, y, hitbox_width, hitbox_height, health, damage, speed);
            this.experience_drop = experience_drop;
            this.score_increase = score_increase;
        }

        // default constructor initializes enemy at a random position on the screen, sets hitbox, health to 3 and damage to 1, sets speed and experience and score to 1
        Enemy() {
            // Health 3, damage 1, speed 1, at a random point that may be right on the player.
            super(random(width), random(height), 25, 25, 3, 1, 1);
            this.experience_drop = 1;
            this.score_increase = 1;
        }

        // increases a Player objects experience and the total experience of the run
        public void give_experience(Player player) {
            player.experience += experience_drop;
            total_experience += experience_drop;
        }

        // increases the score by this enemy's score_increase
        public void give_score_increase() {
            score += score_increase;
        }

        // moves the enemy towards the player
        public void update(Player player) {
            // The step is a unit vector toward the player times speed, so speed is pixels per
            // frame.
            if (!is_paused) {
                PVector direction = new PVector(player.x - this.x, player.y - this.y);
                direction.normalize();

                float add_x = direction.x * this.speed;
                float add_y = direction.y * this.speed;

                move(add_x, add_y);
            }
        }
    }

    // Player class represents the character which the player is controlling
    // Player handles: position & hitbox, experience, keyboard controls, and player-specific stats
    class Player extends Entity {
        float max_health, proj_speed, firerate, regen;
        float experience, max_experience, level;
        /**
         * Both timers hold millis() values.
         */
        float last_shot_time = 0;
        float last_regen_time = 0;
        float speed_cap = 30;
        float proj_speed_cap = 30;
        float firerate_cap = 30;

        // parameterized constructor for player, with position, hitbox, and health and max_health and damage and speed and proj_speed and firerate and regen and experience and max_experience and level
        Player(float x, float y, float hitbox_width, float hitbox_height, float health, float max_health, float damage, float speed, float proj_speed, float firerate, float regen, float experience, float max_experience, float level) {
            super(x, y, hitbox_width, hitbox_height, health, damage, speed);
            this.max_health = max_health;
            this.proj_speed = proj_speed;
            this.firerate = firerate;
            this.experience = experience;
            this.regen = regen;
            this.max_experience = max_experience;
            this.level = level;
        }

        // default constructor for player, spawns the player at the center of the window with the starting stats
        Player() {
            super(width / 2, height / 2, 20, 20, 10, 1, 1.5f);

            moving_up = false;
            moving_down = false;
            moving_left = false;
            moving_right = false;
            max_health = 10;
            proj_speed = 1;
            firerate = 1;
            regen = 0.25f;
            experience = 0;
            max_experience = 15;
            level = 1;
        }

        /**
         * All four start false and are set by the key handlers, so holding opposite keys cancels
         * the movement.
         */
        boolean moving_up, moving_down, moving_left, moving_right;

        // handles keyboard inputs
        public void keyPressed() {
            switch (key) {
                case 'a':
                    moving_left = true;
                    break;
                case 'd':
                    moving_right = true;
                    break;
                case 's':
                    moving_down = true;
                    break;
                case 'w':
                    moving_up = true;
                    break;
            }
        }
        public void keyReleased() {
            switch (key) {
                case 'a':
                    moving_left = false;
                    break;
                case 'd':
                    moving_right = false;
                    break;
                case 's':
                    moving_down = false;
                    break;
                case 'w':
                    moving_up = false;
                    break;
            }
        }

        // creates new Player_Projectile instances
        //    - has a cooldown based on the firerate parameter
        public void shoot() {
            if (!is_paused) {
                int current_time = millis();
                // firerate 1 gives 1000 ms between shots, 1.5 gives 666 ms, and the cap of 30
                // gives 33 ms.
                int cooldown = (int)(1000 / firerate);

                // Holding the button keeps firing, one projectile per cooldown.
                if (mousePressed && current_time - last_shot_time >= cooldown) {
                    player_projectiles.add(new Player_Projectile()); // create new Player_Projectile instance and add to array list
                    last_shot_time = current_time;
                }
            }
        }

        // regenerates one health point per regen interval while not paused, restarts the timer at full health
        public void check_regen() {
            // While paused below max health the timer start is kept, so elapsed time includes the
            // pause and a point can arrive right after unpausing.
            if (!is_paused && health < max_health) {
                int currentTime = millis();
                float elapsedTime = currentTime - last_regen_time;
                // regen 0.25 gives one point every 4000 ms; regen 0.5 gives one every 2000 ms.
                int regenInterval = (int)(1000 / regen);

                if (elapsedTime >= regenInterval) {
                    health += 1;
                    last_regen_time = currentTime;
                }
            } else if (health >= max_health) {
                // Restarting the timer at full health makes the first point after damage arrive a
                // full interval later.
                last_regen_time = millis();
            }
        }

        // increases the player level if the player has reached max experience
        //    - increases max_experience by 15 each time they level up
        public boolean check_level_up() {
            // Any surplus experience is dropped: at 17 of 15 the bar resets to 0 and the next
            // level needs 30.
            if (experience >= max_experience) {
                player.level += 1;
                experience = 0;
                max_experience += 15;
                return true;
            }
            return false;
        }

        // chooses 3 random stats for the player to select
        public String[] random_stat() {
            String[] stats_array = {"MAX HEALTH", "DAMAGE", "SPEED", "PROJECTILE SPEED", "FIRERATE", "REGEN"};
            // Shuffle the array using the Fisher-Yates algorithm
            for (int i = stats_array.length - 1; i > 0; i--) {
                // random(i + 1) is in [0, i + 1), so index is 0..i and every permutation is
                // equally likely.
                int index = (int)random(i + 1);
                // Swap stats_array[i] and stats_array[index]
                String temp = stats_array[index];
                stats_array[index] = stats_array[i];
                stats_array[i] = temp;
            }

            // Take the first three elements from the shuffled array
            String[] selectedStats = new String[3];
            // The shuffled first three are always distinct stats.
            for (int i = 0; i < 3; i++) {
                selectedStats[i] = stats_array[i];
            }
            return selectedStats;
        }

        // increases stat after level up
        public void increase_stat(String stat) {
            switch(stat) {
                case "MAX HEALTH":
                    max_health = max_health + 5;
                    break;
                case "DAMAGE":
                    damage = damage + 0.5f;
                    break;
                case "SPEED":
                    // The cap is tested before the add, so 0.5 steps from 1.5 stop exactly at 30.
                    if (speed < speed_cap) {
                        speed = speed + 0.5f;
                    }
                    break;
                case "PROJECTILE SPEED":
                    if (proj_speed < proj_speed_cap) {
                        proj_speed = proj_speed + 0.5f;
                    }
                    break;
                case "FIRERATE":
                    if (firerate < firerate_cap) {
                        firerate = firerate + 0.5f;
                    }
                    break;
                case "REGEN":
                    regen = regen + 0.25f;
                    break;
            }
        }

        // resets player to have default stat values
        public void reset_player() {
            // These starting values are not the same as those of the no-argument constructor.
            player = new Player(width / 2, height / 2, 20, 20, 10, 10, 1, 1.5f, 1, 1, 0.5f, 0, 15, 1); 
        }

        // controls how the player moves on the screen
        //    - restricts player movement to screen bounds
        public void update() {
            if (!is_paused) {
                float add_x = 0, add_y = 0;
                // Check and update player position based on key states
                if (moving_up && y - speed >= 0) {
                    add_y -= speed;
                }
                if (moving_down && y + speed <= height) {
                    add_y += speed;
                }
                if (moving_left && x - speed >= 0) {
                    add_x -= speed;
                }
                if (moving_right && x + speed <= width) {
                    add_x += speed;
                }
                // Normalize movement vector if moving diagonally to prevent faster diagonal movement
                if (add_x != 0 && add_y != 0) {
                    float magnitude = sqrt(add_x * add_x + add_y * add_y);
                    add_x /= magnitude;
                    add_y /= magnitude;
                    add_x *= speed;
                    add_y *= speed;
                }
                move(add_x, add_y);
            }
        }

        // displays various player stats relevant to the player
        public void display_stats() {
            fill(0);
            textSize(16);
            textAlign(LEFT);
            text("HEALTH: " + (health) + " / " + (max_health) + " (MAX ∞)", 10, 20);
            text("DAMAGE: " + (damage) + " (MAX ∞)", 10, 35);
            text("SPEED: " + (speed) + " (MAX " + (speed_cap) + ")", 10, 50);
            text("PROJ SPEED: " + (proj_speed) + " (MAX " + (proj_speed_cap) + ")", 10, 65);
            text("FIRERATE: " + (firerate) + " (MAX " + (firerate_cap) + ")", 10, 80);
            text("REGEN: " + (regen) + " (MAX ∞)", 10, 95);
            text("EXPERIENCE: " + (experience) + " / " + (max_experience) + " (MAX ∞)", 10, 110);
            text("LEVEL: " + (level) + " (MAX ∞)", 10, 125);
            text("TOTAL DEFEATED: " + (total_defeated) + " (MAX ∞)", 10, 140);
            text("TOTAL EXPERIENCE: " + (total_experience) + " (MAX ∞)", 10, 155);
            text("DIFFICULTY: " + nf(difficulty, 0, 2) + " (MAX ∞)", 10, 170);
            text("WAVE: " + (wave) + " (MAX ∞)", 10, 185);

            text("P - PAUSE GAME", width - 115, 20);
            text("C - CLEAR SCENE", width - 115, 35);
            text("I - INVINCIBLE", width - 115, 50);
            text("H - TOGGLE HITBOXES", width - 115, 65);
            text("L - LEVEL UP", width - 115, 80);
            text("E - NO LEVELUP", width - 115, 95);
            text("M - MAX STATS", width - 115, 110);
            text("K - KILL PLAYER", width - 115, 125);
            text("R - RESET GAME", width - 115, 140);

            // Health Bar Rendering
            float health_percentage = 400 * (health / max_health);
            pushMatrix();
            // Rotating by PI and translating to (-width + 10, -height + 10) puts the origin 10
            // pixels from the bottom-right corner, so the bar grows upward.
            rotate(PI);
            rectMode(CORNER);
            translate(-width + 10, -height + 10);
            fill(0);
            rect(0, 0, 20, 400);
            fill(255, 0, 0);
            rect(0, 0, 20, health_percentage);
            popMatrix();

            fill(255);
            textSize(25);
            textAlign(CENTER, CENTER);
            text((int)max_health, width - 20, height - 390);
            text("H\nE\nA\nL\nT\nH\n\n", width - 20, height - 200);
            text((int)health, width - 20, height - 30);

            // Experience and Level Rendering
            float experience_percentage = 450 * (experience / max_experience);
            pushMatrix();
            rectMode(CORNER);
            fill(0);
            rect(width / 2 - 225, 10, 450, 20);
            fill(128, 0, 128);
            rect(width / 2 - 225, 10, experience_percentage, 20);
            popMatrix();

            fill(255);
            textSize(20);
            textAlign(CENTER, CENTER);
            text((int)experience, width/2 - 200, 20);
            text("LEVEL " + (int)level, width/2, 20);
            text((int)max_experience, width/2 + 200, 20);
        }

        // displays a player rotated towards the mouse
        public void display() {
            super.display();
            fill(255, 0, 0);
            // Adding PI / 2 turns the angle from the x axis so that a sprite drawn pointing up
            // faces the mouse.
            float angle = atan2(mouseY - y, mouseX - x) + PI / 2;
            pushMatrix();
            translate(x, y);
            rotate(angle);
            image(player_image, 0, 0, 40, 40);
            popMatrix();
        }
    }

    // Projectile abstract class, basis for all projectile objects
    //    - constructors provide parameter defaults and parameterized options
    abstract class Projectile extends Entity {
        // parameterized constructor for projectile, initiializes projectile to x and y position, projectiles have hitbox width and height, health, damage, and speed
        Projectile(float x, float y, float hitbox_width, float hitbox_height, float health, float damage, float speed) {
            super(x, y, hitbox_width, hitbox_height, health, damage, speed);
        }

        // default constructor initializes projectile at the center of the screen, sets hitbox values to 5, sets health, damage, and speed to 1
        Projectile() {
            // Width and height 5, health 1, damage 1, speed 1.
            this(width/2, height/2, 5, 5, 1, 1, 1);
        }
    }

    // Player_Projectile child class represents projectiles fired by the player
    class Player_Projectile extends Projectile {
        PVector direction;

        // parameterized constructor for player projectiles, sets position, hitbox, health, damage, speed and the direction towards the mouse
        Player_Projectile(float x, float y, float hitbox_width, float hitbox_height, float health, float damage, float speed) {
            super(x, y, hitbox_width, hitbox_height, health, damage, speed);
            float dir_x = mouseX - x;
            float dir_y = mouseY - y;
            // The direction is fixed once at creation, so later mouse moves do not steer the
            // projectile.
            float magnitude = sqrt(dir_x * dir_x + dir_y * dir_y);
            direction = new PVector(dir_x / magnitude, dir_y / magnitude);
        }

        // default constructor, initializes a player projectile at the position of the player with health 1, the player's damage, and speed set to proj_speed
        Player_Projectile() {
            // Copies damage and proj_speed at the time of firing, so later upgrades do not change
            // projectiles already in flight.
            this(player.x, player.y, 15, 15, 1, player.damage, player.proj_speed);
        }

        // handles appearance of player_projectile instance
        //    - called every frame
        @Override
        public void display() {
            super.display();
            fill(125);
            image(player_projectile_image, x, y, 15, 15);
        }

        // moves the projectile along its direction, called in projectile_updates()
        public void update() {
            if (!is_paused) {
                float add_x = direction.x * this.speed;
                float add_y = direction.y * this.speed;

                move(add_x, add_y);
            }
        }
    }

    // Basic child class of Enemy that provides basic values for enemy like speed, experience, and drop.
    class Basic extends Enemy {
        Basic(float x, float y, float hitbox_width, float hitbox_height, float health, float damage, float speed, float experience_drop, float score_increase) {
            super(x, y, hitbox_width, hitbox_height, health, damage, speed, experience_drop, score_increase); 
        }
        
        Basic() {
            super(random(width), random(height), 50, 50, 1, 1, 0.5f, 2, 10);
        }
        
        @Override
        public void display() {
            super.display();
            fill(0, 100, 200);
            imageMode(CENTER);
            if (facing_left) {
                image(basic_left_image, x, y, 50, 50);
            } else if (facing_right) {
                image(basic_right_image, x, y, 50, 50);
            }
        }
    }

    // Advanced child class of Enemy that provides basic values for enemy like speed, experience, and drop.
    class Advanced extends Enemy {
        Advanced(float x, float y, float hitbox_width, float hitbox_height, float health, float damage, float speed, float experience_drop, float score_increase) {
            super(x, y, hitbox_width, hitbox_height, health, damage, speed, experience_drop, score_increase);
        }
        
        Advanced() {
            super(random(width), random(height), 50, 50, 3, 2, 0.75f, 5, 20);
        }
        
        @Override
        public void display() {
            super.display();
            fill(50, 200, 0);
            imageMode(CENTER);
            if (facing_left) {
                image(advanced_left_image, x, y, 50, 50);
            } else if (facing_right) {
                image(advanced_right_image, x, y, 50, 50);
            }
        }
    }

    // Speeder child class of Enemy that provides basic values for enemy like speed, experience, and drop.
    class Speeder extends Enemy {
        Speeder(float x, float y, float hitbox_width, float hitbox_height, float health, float damage, float speed, float experience_drop, float score_increase) {
            super(x, y, hitbox_width, hitbox_height, health, damage, speed, experience_drop, score_increase);
        }
        
        Speeder() {
            // The hitbox is narrower (30) than it is tall (50), matching the sprite size.
            super(random(width), random(height), 30, 50, 1, 2, 1.5f, 7, 25);
        }

        // speeder spawned by a boss, gives no experience or score
        Speeder(float x, float y) {
            super(x, y, 30, 50, 1, 2, 1.5f, 0, 0);
        }
        @Override
        public void display() {
            super.display();
            fill(0, 100, 200);
            imageMode(CENTER);
            if (facing_left) {
                image(speeder_left_image, x, y, 30, 50);
            } else if (facing_right) {
                image(speeder_right_image, x, y, 30, 50);
            }
        }
    }

    // Giant child class of Boss that provides basic values for enemy like speed, experience, and drop.
    class Giant extends Boss {
        Giant(float x, float y, float hitbox_width, float hitbox_height, float health, float damage, float speed, float experience_drop, float score_increase, String name) {
            super(x, y, hitbox_width, hitbox_height, health, damage, speed, experience_drop, score_increase, name);
        }
        
        Giant() {
            // Damage 100 is far above the starting 10 health, so any contact at base max health is
            // fatal.
            super(random(width), random(height), 75, 75, 100, 100, 0.4f, 50, 300, "GIANT");
        }
        
        @Override
        public void display() {
            super.display();
            fill(50, 200, 0);
            imageMode(CENTER);
            if (facing_left) {
                image(giant_left_image, x, y, 75, 75);
            } else if (facing_right) {
                image(giant_right_image, x, y, 75, 75);
            }
        }
    }
    // Boss abstract class, shows a health bar and periodically spawns speeders at its position
    abstract class Boss extends Enemy {
        /**
         * Kept apart from health so the bar can show the fraction left; the no-argument
         * constructor leaves it at 0.
         */
        float max_health;
        String name;
        int lastSpawnTime;
        Boss(float x, float y, float hitbox_width, float hitbox_height, float health, float damage, float speed, float experience_drop, float score_increase, String name) {
            super(x, y, hitbox_width, hitbox_height, health, damage, speed, experience_drop, score_increase);
            max_health = health;
            this.name = name;
            lastSpawnTime = millis();
        }
        Boss() {
            super(random(width), random(height), 50, 50, 100, 100, 0.4f, 50, 500);
            this.name = "BOSS";
            lastSpawnTime = millis();
        }

        /**
         * Called from display(), so spawning happens once per drawn frame, one Speeder every 2500
         * ms at the Boss position while not paused.
         */
        public void boss_spawn_enemy() {
            if (!is_paused && millis() - lastSpawnTime >= 2500) { 
                arena_enemies.add(new Speeder(x, y));
                lastSpawnTime = millis();
            }
        }

        // Display boss health
        public void boss_health() {
            // 450 pixels at full health; 50 of 100 health gives 225.
            float boss_health = 450 * (health / max_health);

            pushMatrix();
            rectMode(CORNER);
            fill(0);
            rect(width / 2 - 225, height - 30, 450, 20);
            fill(250, 120, 10);
            rect(width / 2 - 225, height - 30, boss_health, 20);
            popMatrix();

            fill(255);
            textSize(20);
            textAlign(CENTER, CENTER);
            text((int)health, width/2 - 200, height - 20);
            text(name, width/2, height - 20);
            text((int)max_health, width/2 + 200, height - 20);
        }

        @Override
        public void display() {
            // Does not call Entity.display(); Giant calls this first and sets imageMode itself.
            boss_health();
            boss_spawn_enemy();
        }
    }
    
    class Button {
        float x, y, button_width, button_height;
        int default_background_color, hover_background_color, text_color;
        String label;
        boolean clicked;

        Button(float x, float y, float button_width, float button_height, int default_background_color, int text_color, String label) {
            this.x = x;
            this.y = y;
            this.button_width = button_width;
            this.button_height = button_height;
            this.default_background_color = default_background_color;
            this.hover_background_color = darker_color(default_background_color);
            this.text_color = text_color;
            this.label = label;
            this.clicked = false;
        }

        Button() {
            this(0, 0, 0, 0, color(0, 0, 0, 150), color(255), "BUTTON");
        }

        public boolean is_clicked() {
            // Strict comparisons, so a zero-sized button never reports a click.
            if (mouseX > x && mouseX < x + button_width && mouseY > y && mouseY < y + button_height) {
                return true;
            }
            return false;
        }

        public boolean is_hovering() {
            if (mouseX > x && mouseX < x + button_width && mouseY > y && mouseY < y + button_height) {
                return true;
            }
            return false;
        }

        /**
         * Adds 50 to each channel and drops the alpha, so color(0, 0, 0, 150) hovers as opaque
         * (50, 50, 50).
         */
        public int darker_color(int c) {
            float factor = 50.0f;
            float r = red(c) + factor;
            float g = green(c) + factor;
            float b = blue(c) + factor;
            return color(r, g, b);
        }

        public void display() {
            textSize(25);
            textAlign(CENTER, CENTER);
            if (is_hovering()) {
                fill(hover_background_color);
            } else {
                fill(default_background_color);
            }
            rectMode(CORNER);
            rect(this.x, this.y, this.button_width, this.button_height);
            fill(text_color);
            text(this.label, this.x + button_width/2f, this.y + button_height/2f);
        }
    }
    ArrayList<Effect> effects = new ArrayList<Effect>();
    // Effect abstract class, basis for all short-lived visual effects
    //    - handles the position and lifetime of an effect
    abstract class Effect implements Display {
        float x, y;
        int start_time, duration; 

        // parameterized constructor for Effect
        Effect(float x, float y, int duration) {
            this.x = x;
            this.y = y;
            this.duration = duration;
            this.start_time = millis();
        }

        // returns weather or not an effect is on screen
        public boolean is_active() {
            // Lifetime is measured in milliseconds from construction, not in frames.
            if (millis() - start_time < duration) {
                return true;
            } else {
                return false;
            }
        }
    }
    class Hit_Effect extends Effect {
        float speed;
        float angle;
        float rotation;

        Hit_Effect(float x, float y, int duration, float speed) {
            super(x, y, duration);
            this.speed = speed;
            this.angle = random(2 * PI); // Random angle for movement direction
            this.rotation = random(2 * PI); // Random initial rotation angle
        }

        @Override
        public void display() {
            fill(255, 255, 0); // Yellow color for the star
            pushMatrix();
            translate(x, y);
            rotate(rotation);

            // Calculate movement for this frame based on angle and speed
            float displacementX = cos(angle) * speed;
            float displacementY = sin(angle) * speed;
            // Update position
            x += displacementX;
            y += displacementY;
            
            draw_star(0, 0, 8, 4, 5);

            popMatrix();
        }
    }
    class Death_Effect extends Effect {
        float rotation;
        Death_Effect(float x, float y, int duration) {
            super(x, y, duration);
            this.rotation = random(2 * PI); // Random initial rotation angle
        }
        @Override
        public void display() {
            imageMode(CENTER);
            pushMatrix();
            translate(x, y);
            rotate(rotation);
            image(death_effect_image, 0, 0, 50, 50);
            popMatrix();
        }
    }
    // Function to draw a star with n_points points
    public void draw_star(float x, float y, float radius_1, float radius_2, int n_points) {
        float angle = TWO_PI / n_points;
        float half_angle = angle / 2.0f;
        beginShape();
        // Alternates inner (radius_2) and outer (radius_1) vertices, so n_points 5 gives 10
        // vertices.
        for (float i = 0; i < TWO_PI; i += angle) {
            float s_x = x + cos(i) * radius_2;
            float s_y = y + sin(i) * radius_2;
            vertex(s_x, s_y);
            s_x = x + cos(i + half_angle) * radius_1;
            s_y = y + sin(i + half_angle) * radius_1;
            vertex(s_x, s_y);
        }
        endShape(CLOSE);
    }
    public void start_hit_effect(float x, float y, int num_effects) {
        for (int i = 0; i < num_effects; i++) {
            effects.add(new Hit_Effect(x, y, 250, 3));
        }
    }
    public void start_death_effect(float x, float y) {
        effects.add(new Death_Effect(x, y, 150));
    }
    public void update_effects() {
        // Walking backwards lets finished effects be removed without skipping the next one; each
        // is drawn once more on the frame it expires.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Effect effect = effects.get(i);
            effect.display();
            if (!effect.is_active()) {
                effects.remove(i);
            }
        }
    }

    public static void main(String[] passedArgs) {
        // The sketch name must match this class name for PApplet.main to start it.
        String[] appletArgs = new String[] { "Simple_Rogue_Lite" };
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
    
}
