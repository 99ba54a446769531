/*
 * Keeps a shared list of short-lived sprite effects, each a nine-int array, steps them once per
 * tick and draws them offset by a camera position. spawnEffect builds an entry from the per-type
 * flag and sprite tables and gives it a random velocity. updateEffects advances animation, burst
 * phase and motion, then drops entries flagged dead. Drawing can also flag moving effects dead
 * once they leave the screen, so they are removed on the next update. init must run before
 * spawnEffect, which adds to the list without a null check.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class EffectManager {

    /*
     * Each effect is an int[9]:
     * [0] frame, [1] x (8.8 fixed), [2] y (8.8 fixed), [3] velocity x, [4] velocity y,
     * [5] sprite index, [6] frame count / burst phase, [7] flags, [8] effect type.
     * Flags: 1 = no animation, 2 = moving, 4 = gravity, 8 = burst, 16 = loop,
     * 32 = reverse animation, 256 = dead.
     */
    static IntArrayList effects;
    static int cameraX;
    static int cameraY;
    static int[] imageIndices = new int[]{37, 37};
    /**
     * Type 0 gets 2 (moving only); type 1 gets 22, which is moving, gravity and loop.
     */
    static int[] flagsByType = new int[]{2, 22};
    static Random random = new Random();
    // Quarter-wave sine table (0..1024) sampled every 32 angle units
    static int[] sineTable = new int[]{0, 50, 100, 150, 200, 249, 297, 345, 392, 438, 483, 526, 569, 610, 650, 688, 724, 759, 792, 822, 851, 878, 903, 926, 946, 964, 980, 993, 1004, 1013, 1019, 1023, 1024};

    public static void init() {
        effects = new IntArrayList();
    }

    static void updateEffects() {
        if (effects != null) {
            for (int i = 0; i < effects.size(); ++i) {
                updateEffect(effects.get(i));
            }

            // Walks backwards so removing index i never shifts an entry that has not been checked
            // yet.
            for (int i = effects.size() - 1; i >= 0; --i) {
                int[] effect;
                if (((effect = effects.get(i))[7] & 256) != 0) {
                    effects.removeAt(i);
                }
            }
        }
    }

    static void render(Graphics g, int cameraX, int cameraY) {
        EffectManager.cameraX = cameraX;
        EffectManager.cameraY = cameraY;
        if (effects != null) {
            for (int i = 0; i < effects.size(); ++i) {
                drawEffect(g, effects.get(i));
            }
        }

    }

    static void clearEffects() {
        if (effects != null) {
            effects.clear();
        }
    }

    /**
     * effectType indexes both per-type tables, so only 0 and 1 are accepted; any other value
     * throws an index exception.
     */
    static void spawnEffect(int effectType, int x, int y) {
        (new StringBuffer()).append("Create Effect: ").append(effectType).toString();
        int speed = 0;
        int[] effect = new int[9];
        effects.add(effect);
        effect[8] = effectType;
        effect[1] = x << 8;
        effect[2] = y << 8;
        effect[7] = flagsByType[effectType];
        effect[5] = imageIndices[effectType];
        int frameCount = GameGraphics.sprites[effect[5]].getFrameCount();
        effect[0] = 0;
        // The frame count doubles as the wrap limit for forward and reverse animation.
        effect[6] = frameCount;
        switch (effectType) {
            case 0:
                speed = 500;
                if (randomScaled(2) == 0) {
                    effect[7] |= 32;
                }
                break;
            case 1:
                effect[0] = randomScaled(frameCount);
                speed = 500;
                if (randomScaled(2) == 0) {
                    effect[7] |= 32;
                }
        }

        if (speed > 0) {
            // randomScaled(256) gives 0..255, so each component lands in -127..128.
            x = 128 - randomScaled(256);
            y = 128 - randomScaled(256);

            int magnitude;
            // Halving both components keeps the direction while capping the larger one at speed.
            for (magnitude = maxAbs(x, y); magnitude > speed; magnitude >>= 1) {
                x >>= 1;
                y >>= 1;
            }

            // Doubles until the larger component reaches speed/2. For example, (100, -40) becomes
            // (400, -160), about 1.5 pixels per tick in 8.8. A zero vector stays zero because of
            // the magnitude > 0 guard.
            while (magnitude > 0 && magnitude < speed / 2) {
                x <<= 1;
                y <<= 1;
                magnitude <<= 1;
            }

            effect[3] = x;
            effect[4] = y;
        }

    }

    private static void updateEffect(int[] effect) {
        int flags;
        // Flags are read once here, so a dead bit set below does not stop the burst and motion
        // steps this tick.
        if (((flags = effect[7]) & 1) == 0) {
            if ((flags & 32) == 0) {
                if (++effect[0] >= effect[6]) {
                    if ((flags & 16) != 0) {
                        effect[0] = 0;
                    } else {
                        effect[7] |= 256;
                    }
                }
            } else if (--effect[0] < 0) {
                if ((flags & 16) != 0) {
                    effect[0] = effect[6] - 1;
                } else {
                    effect[7] |= 256;
                }
            }
        }

        if ((flags & 8) != 0) {
            effect[6] -= 32;
            if (effect[6] <= 0) {
                effect[7] |= 256;
            }
        }

        if ((flags & 2) != 0) {
            effect[1] += effect[3];
            effect[2] += effect[4];
            if ((flags & 4) != 0) {
                // Adds 64 per tick, a quarter pixel per tick squared in 8.8.
                effect[4] += 64;
            }
        }

    }

    private static void drawEffect(Graphics g, int[] info) {
        if ((info[7] & 256) == 0) {
            int x = (info[1] >> 8) - cameraX;
            int y = (info[2] >> 8) - cameraY;
            if ((info[7] & 8) != 0) {
                drawBurst(g, x, y, info[5], info[0], info[6]);
            } else if (GameGraphics.sprites[info[5]] != null) {
                GameGraphics.sprites[info[5]].drawFrame(g, x, y, info[0], 0);
            }

            // Only the left, right and bottom edges are tested, each with a 40-pixel margin.
            if ((info[7] & 2) != 0 && (x < -40 || x > MainGameCanvas.screenWidth + 40 || y > MainGameCanvas.screenHeight + 40)) {
                info[7] |= 256;
            }
        }

    }

    private static void drawBurst(Graphics g, int x, int y, int imageIndex, int frame, int angle) {
        // Radius follows the burst phase. With angle 512 and a width of 240, sin(512) = 724 gives
        // 724 * 240 >> 12 = 42 pixels.
        int radiusScale = sin(1024 - angle) * MainGameCanvas.screenWidth >> 12;
        if (angle > 512) {
            angle = 1024 - angle;
        }

        // After folding the angle into 0..512, the particle count peaks at 256 when the angle is
        // 512 and falls toward zero at either end.
        int numParticles = sin(angle * 2) >> 2;
        Sprite sprite;
        if ((sprite = GameGraphics.sprites[imageIndex]) != null) {
            for (int i = 0; i < numParticles; ++i) {
                // The low ten bits pick a point within a quadrant, and bits 1024 and 2048 flip the
                // x and y signs to cover all four quadrants.
                int randAngle = randomScaled(4096);
                int xMultiplier = sin(randAngle & 1023);
                int yMultiplier = sin(1024 - (randAngle & 1023));
                if ((randAngle & 1024) != 0) {
                    xMultiplier = -xMultiplier;
                }

                if ((randAngle & 2048) != 0) {
                    yMultiplier = -yMultiplier;
                }

                int randomRadius = randomScaled(1024);
                // Scaling by sin of a uniform value makes particles cluster toward the outer
                // radius.
                int particleScale = (radiusScale * sin(randomRadius)) >> 10;
                int px = x + ((xMultiplier *= particleScale) >> 10);
                int py = y + ((yMultiplier *= particleScale) >> 10);
                // (r1 + r2) >> 11 averages two randoms, so the drawn frame runs from 0 to just
                // under frame.
                sprite.drawFrame(g, px, py, (frame * (randomRadius + randomScaled(1024))) >> 11, 0);
            }

        }
    }

    private static int randomScaled(int max) {
        // Keeps ten random bits (0..1023) and scales them into 0..max-1. For example, max 256
        // gives 0..255.
        return (random.nextInt() & 1023) * max >> 10;
    }

    private static int maxAbs(int a, int b) {
        if (a < 0) {
            a = -a;
        }

        if (b < 0) {
            b = -b;
        }

        return a > b ? a : b;
    }

    /**
     * Valid for angles 0..1024 and returns 0..1024. It interpolates linearly between samples 32
     * apart: for angle 48, index 1 and offset 16 give 50 + (50 * 16 >> 5) = 75.
     */
    private static int sin(int angle) {
        int index = angle >> 5;
        int offset = angle & 31;
        angle = sineTable[index];
        if (offset > 0) {
            angle += ((sineTable[index + 1] - angle) * offset) >> 5;
        }

        return angle;
    }
}
