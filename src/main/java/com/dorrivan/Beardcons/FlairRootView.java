/*
 * Lets a BeardOverlay ask its host to remove it or show and highlight the trash can.
 */
package com.dorrivan.Beardcons;

public interface FlairRootView
{
    public void RemoveFlair(BeardOverlay v);
    public void ToggleTrashCan(Boolean visible, Boolean highlighted);

}
