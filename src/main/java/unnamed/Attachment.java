package unnamed;

/**
 * Something that can sit in an item slot or be attached to a mail: items, pets, players and
 * skill records. Callers cast to the concrete type for anything beyond the id.
 */
public interface Attachment {
    long getId();
}
