package dev.arbiter.central;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * This installation's id on the hosted platform. Made once and kept in the data folder, since
 * panel grants are keyed by it.
 */
public final class ServerIdentity {

    private final String instanceId;

    public ServerIdentity(File dataFolder) {
        Path file = new File(dataFolder, "instance-id").toPath();
        String id;
        try {
            id = Files.readString(file).trim();
        } catch (IOException missing) {
            id = UUID.randomUUID().toString();
            try {
                Files.writeString(file, id);
            } catch (IOException e) {
                // Kept for this run only; the next start makes another.
            }
        }
        this.instanceId = id;
    }

    public String instanceId() {
        return instanceId;
    }
}
