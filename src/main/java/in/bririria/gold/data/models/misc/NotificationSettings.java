/*
 * Notification preferences: Integer ids split into allowed and disallowed lists, a night flag, and
 * a version starting at 1.
 */
package in.bririria.gold.data.models.misc;

import java.util.ArrayList;

public class NotificationSettings {
    public int version = 1;
    public ArrayList<Integer> allowed = new ArrayList<>();
    public ArrayList<Integer> disallowed = new ArrayList<>();
    public boolean nightNotificationsAllowed = true;
}
