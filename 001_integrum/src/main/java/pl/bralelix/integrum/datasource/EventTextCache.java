package pl.bralelix.integrum.datasource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.bralelix.integra.command.CAEventText;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEvntDescrDTO;

/**
 * EventTextCache is a singleton class that keeps event messages information
 * necessary for devices
 */
public class EventTextCache {
    /**
     * The dictionary of stored event texts. Any access must be synchronized. <br>
     * key: {@link #getEventHash(int, boolean)}<br>
     * value: event text information
     */
    static final Map<Integer, CAEventText> eventText = new HashMap<>();
    private static EventTextCache singleton = null;

    private EventTextCache() {
    }

    /**
     * Creates and gets new instance of this singleton.
     */
    public static EventTextCache getEventTextCache() {
        if (null == singleton) {
            singleton = new EventTextCache();
        }

        return singleton;
    }

    /**
     * Gets a hash code for event text number
     *
     * @param code the event code
     * @param longText indicates whether the event is long
     */
    public int getEventHash(int code, boolean longText) {
        // Long texts are offset by 1000000 so that a short and a long text with the same code get
        // separate keys. For example, code 42 gives 42 short and 1000042 long. Codes must stay
        // below 1000000 for keys to stay distinct.
        return longText ? code + 1000000 : code;

    }

    /**
     * Getting an event text by the provided event text hash code (which is it's
     * id)
     *
     * @param key
     * @return CAEventText object or null if such id with that code doesn't
     * exist
     */
    public CAEventText get(Integer key) {
        // The map is a plain HashMap and is static, so every instance shares it, and each check
        // and read happens under its lock.
        synchronized (eventText) {
            if (EventTextCache.eventText.containsKey(key)) {
                return EventTextCache.eventText.get(key);
            }
        }

        // Null both for a missing key and for a key stored with a null value.
        return null;
    }

    /**
     * Put new event text to the cache.
     *
     * @param key hash code of the event text (see {@link #getEventHash(int, boolean)})
     * @param value CAEventText object
     * @return the object put into the cache
     */
    public CAEventText put(Integer key, CAEventText value) {
        synchronized (eventText) {
            // Putting an existing key replaces its entry.
            EventTextCache.eventText.put(key, value);
        }

        return value;
    }

    /**
     * Put new event text to the cache.
     *
     * @param key hash code of the event text (see {@link #getEventHash(int, boolean)})
     * @param value IntegraEvntDescrDTO object
     * @return the object put into the cache
     */
    public CAEventText put(Integer key, IntegraEvntDescrDTO value) {
        // The conversion runs outside the lock; only the map write is synchronized.
        CAEventText ca = this.getCAEventTextFromDTO(value);
        synchronized (eventText) {
            EventTextCache.eventText.put(key, ca);
        }

        return ca;
    }

    /**
     * Put new event text to the cache.
     *
     * @param value IntegraEvntDescrDTO object
     * @return the object put into the cache
     */
    public CAEventText put(IntegraEvntDescrDTO value) {
        CAEventText ca = this.getCAEventTextFromDTO(value);
        synchronized (eventText) {
            // The key comes from the DTO's own code and long flag, unlike put(Integer,
            // IntegraEvntDescrDTO), which takes it from the caller.
            EventTextCache.eventText.put(this.getEventHash(value.getCode(),
                    value.isLongDesc()), ca);
        }

        return ca;
    }

    private CAEventText getCAEventTextFromDTO(IntegraEvntDescrDTO dto) {
        return new CAEventText(dto.getCode(), dto.isLongDesc(), dto.getType1(),
                dto.getType2(), dto.getText());
    }

    /**
     * Entries are added in list order, so a later description with the same key overwrites an
     * earlier one. An empty list leaves the cache unchanged.
     */
    public static void initializeData(List<IntegraEvntDescrDTO> list) {
        EventTextCache eventText = getEventTextCache();
        for (IntegraEvntDescrDTO desc : list) {
            eventText.put(desc);
        }
    }
}
