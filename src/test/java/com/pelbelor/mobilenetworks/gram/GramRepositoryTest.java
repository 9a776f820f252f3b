/*
 * Runs one scenario against GramRepository on a temporary folder with a clock the test controls.
 * It checks account naming and limits, who may publish which staged photo, who may delete, blank
 * comments, and when staged photos expire or hit their count limit.
 */
package com.pelbelor.mobilenetworks.gram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GramRepositoryTest {
    @TempDir
    Path folder;

    @Test
    void repositoryRulesNamesAccountLimitDeleteOwnershipAndStagedPhotos() throws Exception {
        // The clock reads this one-element array, so the test can later move time forward.
        long[] now = {1_000_000L};
        GramRepository db = new GramRepository(folder, () -> now[0]);
        UUID owner = UUID.randomUUID(), stranger = UUID.randomUUID();
        // Too short, containing spaces, 21 characters long, and containing a symbol: each must
        // give the same message.
        for (String bad : List.of("ab", "a b c", "x".repeat(21), "bad!name")) {
            assertEquals("Usa entre 3 y 20 letras, numeros, puntos o guiones bajos.",
                    assertThrows(IllegalArgumentException.class, () -> db.createAccount(owner, bad, "")).getMessage());
        }
        String first = db.createAccount(owner, "Alice", "").id();
        // Another player's lowercase alice clashes with Alice, so names are compared without
        // regard to case.
        assertEquals("Ese nombre de usuario ya existe.", assertThrows(IllegalArgumentException.class, () -> db.createAccount(stranger, "alice", "")).getMessage());
        // Together with Alice these make five accounts for the owner, which fills the limit.
        for (int i = 2; i <= 5; i++) db.createAccount(owner, "alice" + i, "");
        assertEquals("Puedes vincular hasta 5 cuentas.", assertThrows(IllegalArgumentException.class, () -> db.createAccount(owner, "alice6", "")).getMessage());

        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        String photo = db.stagePhoto(owner, GramImages.encode(image));
        String other = db.createAccount(stranger, "bob", "").id();
        assertThrows(IllegalArgumentException.class, () -> db.publish(stranger, other, "", "", List.of(photo)), "someone else's staged photo");
        assertThrows(IllegalArgumentException.class, () -> db.publish(owner, first, "", "", List.of(photo, photo)), "the same photo twice");
        String post = db.publish(owner, first, "hi", "", List.of(photo)).id();
        assertThrows(IllegalArgumentException.class, () -> db.publish(owner, first, "", "", List.of(photo)), "a photo already published");
        assertEquals("Solo el propietario puede borrar esta publicacion.", assertThrows(IllegalArgumentException.class, () -> db.delete(stranger, other, post)).getMessage());
        // The post and account belong to the owner, but the call comes from a different player, so
        // it is refused.
        assertThrows(IllegalArgumentException.class, () -> db.delete(stranger, first, post), "an account of another player");
        assertEquals("Escribe un comentario.", assertThrows(IllegalArgumentException.class, () -> db.comment(stranger, other, post, "  ")).getMessage());
        db.delete(owner, first, post);

        String late = db.stagePhoto(owner, GramImages.encode(image));
        // Sixteen minutes later, the photo staged just above must no longer publish.
        now[0] += 16 * 60 * 1000L;
        assertThrows(IllegalArgumentException.class, () -> db.publish(owner, first, "", "", List.of(late)), "a staged photo expires");
        // Eight more photos can be staged because the expired one no longer counts; a ninth is
        // refused.
        for (int i = 0; i < 8; i++) db.stagePhoto(owner, GramImages.encode(image));
        assertThrows(IllegalArgumentException.class, () -> db.stagePhoto(owner, GramImages.encode(image)), "at most 8 staged photos");
    }
}
