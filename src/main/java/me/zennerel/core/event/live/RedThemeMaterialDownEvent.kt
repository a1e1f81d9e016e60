package me.zennerel.core.event.live

import me.zennerel.core.event.IEvent
import me.zennerel.core.model.live.LiveRedTheme

/**
 * Description：素材下载回调
 */
class RedThemeMaterialDownEvent(val liveRedTheme: LiveRedTheme) : IEvent
