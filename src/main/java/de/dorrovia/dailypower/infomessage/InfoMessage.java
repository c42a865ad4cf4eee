/*
 * Holds one info message as four values fixed at construction and read through getters. Gson can
 * fill it from JSON.
 */
package de.dorrovia.dailypower.infomessage;

import com.google.gson.annotations.SerializedName;

/**
 * Model class to store DailyPower info message
 */

public class InfoMessage {

    /**
     * Gson reads this value from the JSON key info_message_state, while date, title and content
     * use their field names as keys.
     */
    @SerializedName("info_message_state")
    private int state;
    private String date;
    private String title;
    private String content;

    public InfoMessage(int state, String date, String title, String content) {
        this.state = state;
        this.date = date;
        this.title = title;
        this.content = content;
    }

    public int getState() {
        return state;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
