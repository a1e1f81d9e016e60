/*
 * Wraps the list of RedEnvelope icon groups as one model.
 */
package me.zennerel.core.model.im;

import java.util.List;

import me.zennerel.core.model.IModel;

public class RedEnvelopeList implements IModel {
    public List<RedEnvelope> iconGroups;
}
