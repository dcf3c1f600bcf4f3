/*
 * A role built with mode 2, not solid and with color 16777215. Its load reads id, name, tile
 * position, direction and an active flag from a stream in that order. flipDirection and restore
 * form a pair: the first saves the direction, sprite frame and counter, active flag and state,
 * then turns the opposite way and goes inactive with state 0. The second puts those saved values
 * back. Both do nothing unless placed is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SavedCard extends RoleTemplate {
    private int savedDirection;
    private int savedFrame;
    private int savedCounter;
    private boolean savedActive;
    private byte savedState;

    public SavedCard(String name, int id, byte portraitId, byte tileX, byte tileY, byte direction, boolean active) {
        super(id, name, portraitId, tileX, tileY, direction, (byte)2);
        this.active = active;
        this.mode = 2;
        this.solid = false;
        this.color = 16777215;
    }

    /**
     * The stream must hold an int, a UTF string, three ints and one byte, where only 1 means
     * active. savedDirection is seeded with the loaded direction.
     */
    public final void load(DataInputStream in) throws IOException {
        this.id = in.readInt();
        this.name = in.readUTF();
        this.tileX = in.readInt();
        this.tileY = in.readInt();
        this.direction = in.readInt();
        this.savedDirection = this.direction;
        this.active = in.readByte() == 1;
    }

    // turns to the opposite direction, remembering the state for restore()
    public final void flipDirection(int facing) {
        if (this.placed) {
            int flipped = 0;
            // 0 and 1 swap and 2 and 3 swap. Any other value leaves flipped at 0.
            switch(facing) {
                case 0:
                    flipped = 1;
                    break;
                case 1:
                    flipped = 0;
                    break;
                case 2:
                    flipped = 3;
                    break;
                case 3:
                    flipped = 2;
            }

            this.savedDirection = this.direction;
            this.savedFrame = this.sprite.getFrame();
            this.savedCounter = this.sprite.counter;
            this.savedActive = this.active;
            this.savedState = this.state;
            this.setDirection(flipped);
            this.active = false;
            this.state = 0;
        }

    }

    public final void restore() {
        if (this.placed) {
            this.setDirection(this.savedDirection);
            this.sprite.setFrame((byte)this.savedFrame);
            this.sprite.counter = (byte)this.savedCounter;
            this.active = this.savedActive;
            this.state = this.savedState;
        }

    }
}
