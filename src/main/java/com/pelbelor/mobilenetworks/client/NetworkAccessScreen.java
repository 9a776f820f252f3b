/*
 * Lists every BillingModel.Access value as a button, marking the one given at construction.
 * Pressing a button sends an ACCESS query for the block at pos, with the fixed network, player and
 * revision. The screen closes on success and rebuilds to show the error on failure.
 */
package com.pelbelor.mobilenetworks.client;

import com.google.gson.JsonObject;
import com.pelbelor.mobilenetworks.billing.BillingModel;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;

final class NetworkAccessScreen extends AdminPanelScreen {
    private final BlockPos pos;
    private final String player;
    private final String network;
    private final long revision;
    private final BillingModel.Access selected;

    NetworkAccessScreen(BlockPos pos, String player, String network, String name, long revision,
            BillingModel.Access selected, Screen parent) {
        super(name, parent);
        this.pos = pos;
        this.player = player;
        this.network = network;
        this.revision = revision;
        this.selected = selected;
    }

    @Override
    protected void build() {
        int y = body() + 12;
        for (BillingModel.Access access : BillingModel.Access.values()) {
            button((access == selected ? "[x] " : "[ ] ")
                            + BillingText.access(access),
                    px() + 18, y, pw() - 36, () -> {
                        JsonObject data = new JsonObject();
                        data.addProperty("access", access.name());
                        // The panel is rebuilt with busy set before the query is sent, so the busy
                        // state shows while the reply is awaited.
                        busy = true; rebuild();
                        BillingClient.query(pos.asLong(), "ACCESS",
                                network, player, revision, data,
                                reply -> { busy = false; error = reply.error();
                                    if (error.isEmpty()) onClose(); else rebuild(); });
                    });
            y += 30;
        }
    }
}
