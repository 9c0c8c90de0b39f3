/*
 * A script snippet set up in fluent style: build() gives an empty item and each setter returns
 * that same item, so fields chain as in ScriptItem.build().setId(...).setName(...). Nothing is
 * checked, so any field left unset stays null.
 */
package kd.bos.openapi.form.plugin.script.util;

/**
 * A script snippet: its id in the category tree, number, name, category, author and help text
 * (markdown).
 */
public class ScriptItem {

    private String id;
    private String number;
    private String name;
    /**
     * An enum constant, so a snippet can be filed only under a known category.
     */
    private ScriptCategoryEnum group;
    private String author;
    private String content;

    /**
     * Starts a setter chain on a new item whose fields are all null.
     */
    public static ScriptItem build() {
        return new ScriptItem();
    }

    public String getId() {
        return id;
    }

    /**
     * Returns this rather than void so calls can chain; setting a field again replaces the earlier
     * value.
     */
    public ScriptItem setId(String id) {
        this.id = id;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public ScriptItem setNumber(String number) {
        this.number = number;
        return this;
    }

    public String getName() {
        return name;
    }

    public ScriptItem setName(String name) {
        this.name = name;
        return this;
    }

    public ScriptCategoryEnum getGroup() {
        return group;
    }

    public ScriptItem setGroup(ScriptCategoryEnum group) {
        this.group = group;
        return this;
    }

    public String getAuthor() {
        return author;
    }

    public ScriptItem setAuthor(String author) {
        this.author = author;
        return this;
    }

    public String getContent() {
        return content;
    }

    public ScriptItem setContent(String content) {
        this.content = content;
        return this;
    }
}
