/*
 * Page listener for ContainerActivity that adds nothing, so a swipe selects tabs exactly as
 * DevicePageListener does.
 */
package com.valtalio.dynamic_defense.mvc.views;

/**
 * Keeps the container screen's action bar tab in step with the page that a swipe shows.
 */
class ContainerPageListener extends DevicePageListener {
    ContainerPageListener(ContainerActivity activity) {
        super(activity);
    }
}
