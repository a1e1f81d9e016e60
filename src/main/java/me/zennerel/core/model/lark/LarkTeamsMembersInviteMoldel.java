/*
 * Holds an invite's content text together with its shared token.
 */
package me.zennerel.core.model.lark;

public class LarkTeamsMembersInviteMoldel {
    public String content;
    public String sharedToken;
}
