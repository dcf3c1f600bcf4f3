package unnamed;

import java.io.DataInputStream;

public final class CardTemplate extends RoleTemplate {
    private byte[][] pairs = new byte[4][2];

    /**
     * Parses one record: id, name, four bytes, 14 stats, 8 skills, 8 skillLevels, 4 first and 4
     * second pair values, and exp at index 44. So data needs 45 fields, and a non-numeric field
     * throws NumberFormatException.
     */
    public CardTemplate(String[] data) {
        super(Integer.parseInt(data[0]), data[1], Byte.parseByte(data[2]), Byte.parseByte(data[3]), Byte.parseByte(data[4]), Byte.parseByte(data[5]), (byte)3);
        int index = 6;
        // fields 6..19 hold the base stats
        for(int i = 0; index < 20; ++i) {
            this.stats[i] = Byte.parseByte(data[index++]);
        }

        for(int i = 0; i < 8; ++i) {
            this.skills[i] = Byte.parseByte(data[index++]);
        }

        for(int i = 0; i < 8; ++i) {
            this.skillLevels[i] = Byte.parseByte(data[index++]);
        }

        for(int i = 0; i < 4; ++i) {
            this.pairs[i][0] = Byte.parseByte(data[index++]);
        }

        for(int i = 0; i < 4; ++i) {
            this.pairs[i][1] = Byte.parseByte(data[index++]);
        }

        this.active = true;
        this.exp = Integer.parseInt(data[index]);
        this.hp = 100;
        this.mp = 100;
        this.color = 16776960;
    }

    /**
     * Reads nothing, so the template keeps its parsed values.
     */
    public final void load(DataInputStream in) {
    }
}
