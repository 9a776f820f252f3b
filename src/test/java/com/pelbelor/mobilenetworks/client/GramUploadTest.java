/*
 * Checks that a photo sent through GramClient in pieces arrives whole in the server's media
 * folder, and that pieces altered on their way out get the player an error. Each test first builds
 * coverage around ANTENNA and waits until the client reports Gram online. The upload helper wraps
 * GramClient.transport so each upload piece passes through a tamper function, waits for the first
 * reply and then puts the real transport back.
 */
package com.pelbelor.mobilenetworks.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbelor.mobilenetworks.GameTest;
import com.pelbelor.mobilenetworks.GramNetwork;
import com.pelbelor.mobilenetworks.gram.GramImages;
import com.pelbelor.mobilenetworks.gram.GramModel;
import host.Launcher;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

class GramUploadTest extends GameTest {
    private static final BlockPos ANTENNA = new BlockPos(2, 64, 2);

    /** Coverage, and Gram's signal known. */
    private void coverageWithGramSignal() {
        // Coverage is inherited from GameTest; the probe then asks for Gram's signal, and waitFor
        // polls until the client reports it online.
        coverage(ANTENNA);
        GramClient.probe();
        assertTrue(waitFor(GramClient::online));
    }

    /** A noisy 512x512 JPEG, several 12 KiB pieces long. */
    private static byte[] photo() throws Exception {
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        // The fixed seed gives the same noise on every run, and random pixels keep JPEG from
        // shrinking the image below the more-than-two-pieces size the first test asserts.
        Random random = new Random(7);
        for (int x = 0; x < 512; x++) for (int y = 0; y < 512; y++) image.setRGB(x, y, random.nextInt());
        return GramImages.encode(image);
    }

    /** Uploads through GramClient, with each piece changed by tamper on its way out; returns the reply. */
    private static GramModel.Reply upload(byte[] photo, UnaryOperator<GramNetwork.GramUploadPayload> tamper) {
        List<GramModel.Reply> replies = new ArrayList<>();
        var original = GramClient.transport;
        // Only GramUploadPayload instances go through tamper; every other payload is forwarded
        // unchanged.
        GramClient.transport = payload -> original.accept(payload instanceof GramNetwork.GramUploadPayload piece ? tamper.apply(piece) : payload);
        try {
            GramClient.upload(photo, replies::add);
            assertTrue(waitFor(() -> !replies.isEmpty()));
        } finally {
            // Restoring in finally keeps a failed wait from leaving the tampering transport in
            // place for the next upload.
            GramClient.transport = original;
        }
        return replies.getFirst();
    }

    @Test
    void photoUploadedInPiecesReachesTheRepositoryWhole() throws Exception {
        coverageWithGramSignal();
        byte[] photo = photo();
        assertTrue(photo.length > 2 * GramModel.CHUNK_BYTES);
        List<Integer> offsets = new ArrayList<>();
        GramModel.Reply reply = upload(photo, piece -> { offsets.add(piece.offset()); return piece; });
        assertEquals("", reply.error());
        // One piece is expected per chunk, rounding up: with a 30000-byte photo and 12288-byte
        // chunks, (30000 + 12287) / 12288 = 3 pieces.
        assertEquals((photo.length + GramModel.CHUNK_BYTES - 1) / GramModel.CHUNK_BYTES, offsets.size());
        Path stored = Launcher.server.getWorldPath(LevelResource.ROOT).resolve("data/mobilenetworks_gram/media/" + reply.media() + ".jpg");
        // The stored file is compared with GramImages.validate(photo), not with the raw bytes that
        // were sent.
        assertArrayEquals(GramImages.validate(photo), Files.readAllBytes(stored));
    }

    @Test
    void outOfOrderOversizeOrNegativeTotalPiecesGiveThePlayerTheError() throws Exception {
        coverageWithGramSignal();
        byte[] photo = photo();
        // The first piece keeps offset 0, and every later piece is pushed one chunk further, so
        // the second piece claims offset 2 * CHUNK_BYTES where CHUNK_BYTES was expected.
        GramModel.Reply skipped = upload(photo, piece -> new GramNetwork.GramUploadPayload(piece.request(), piece.upload(),
                piece.offset() == 0 ? 0 : piece.offset() + GramModel.CHUNK_BYTES, piece.total(), piece.data()));
        assertEquals("Subida fuera de orden.", skipped.error());
        GramModel.Reply oversize = upload(photo, piece -> new GramNetwork.GramUploadPayload(piece.request(), piece.upload(),
                piece.offset(), GramModel.MAX_IMAGE_BYTES + 1, piece.data()));
        assertEquals("La foto es demasiado grande.", oversize.error());
        GramModel.Reply negative = upload(photo, piece -> new GramNetwork.GramUploadPayload(piece.request(), piece.upload(),
                piece.offset(), Integer.MIN_VALUE, piece.data()));
        assertEquals("Subida no valida.", negative.error());
        // After the three rejected uploads, an untampered upload must still succeed with an empty
        // error.
        assertEquals("", upload(photo, piece -> piece).error(), "a fresh upload starts over after the errors");
    }
}
