/*
 * Marker type that groups the live-room models under the shared IModel contract.
 */
package me.zennerel.core.model.live;

import me.zennerel.core.model.IModel;

public interface ILiveModel extends IModel {
}
