/*
 * Holds a named record with two byte identifiers, which the stream constructor reads in order: a
 * UTF string, then blockId, then themeId.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

final class BlockTheme extends BaseRecord {

    ParentRecord parent;
    String name;
    byte blockId;
    byte themeId;
    
    BlockTheme() {}
	
    /**
     * The read order must match the order the data was written in, or the fields shift.
     */
    BlockTheme(DataInput in) throws IOException {
    	name = in.readUTF();
    	blockId = in.readByte();
    	themeId = in.readByte();
	}

    @Override
    public final String toString() {
		return "{name: " + name + ", blockId: " + blockId + ", themeId: " + themeId;
    }
}
