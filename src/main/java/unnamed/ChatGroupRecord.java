/*
 * Plain record adding a group's name, description and type to BaseRecord, read and written
 * directly within the package.
 */
package unnamed;

final class ChatGroupRecord extends BaseRecord {
    String name;
    String description;
    int type;
}
