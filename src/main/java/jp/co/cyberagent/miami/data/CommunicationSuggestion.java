/*
 * Immutable holder for one suggestion entry: id, thumbnail URL, display name, three status flags
 * and a suggestion type, read back only through getters.
 */
package jp.co.cyberagent.miami.data;

import jp.co.cyberagent.miami.type.CommunicationSuggestionType;

public class CommunicationSuggestion {
    private String id;
    private String thumbnailUrl;
    private String name;
    private boolean isFriend;
    private boolean isBeginner;
    private boolean isOfficial;
    private CommunicationSuggestionType type;

    /**
     * Every field is set here and never changed afterwards. No argument is checked, so a null id,
     * URL, name or type is stored as given.
     */
    public CommunicationSuggestion(String id, String thumbnailUrl, String name, boolean isFriend, boolean isBeginner, boolean isOfficial, CommunicationSuggestionType type) {
        this.id = id;
        this.thumbnailUrl = thumbnailUrl;
        this.name = name;
        this.isFriend = isFriend;
        this.isBeginner = isBeginner;
        this.isOfficial = isOfficial;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getName() {
        return name;
    }

    public boolean getIsFriend() {
        return isFriend;
    }

    public boolean getIsBeginner() {
        return isBeginner;
    }

    public boolean getIsOfficial() {
        return isOfficial;
    }

    public CommunicationSuggestionType getType() {
        return type;
    }
}
