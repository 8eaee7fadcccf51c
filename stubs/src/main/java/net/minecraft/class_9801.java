package net.minecraft;

import java.util.List;

import standin.Recorder;

/** Stand-in for Minecraft 1.21.4's built buffer (intermediary class_9801). */
public record class_9801(class_293.class_5596 mode, List<Recorder.Vertex> vertices) {
}
