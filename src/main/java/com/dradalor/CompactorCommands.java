/*
 * Registers an operator-only /compactor command tree and routes each subcommand to a handler that
 * reads or changes the state of the object returned by ChunkCompressionManager.getInstance(),
 * replying to the sender in chat. Delays are handled in ticks and shown as seconds by dividing by
 * 20. Handlers return 1 as the Brigadier success count, except compressNow, which returns 0 when
 * compression is off. compressNow hands its work to the server executor, so its reply can arrive
 * after the command has returned.
 */
package com.dradalor;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Runtime administration commands for DradaLor.
 *
 * <pre>
 * /compactor help
 * /compactor status
 * /compactor on / off
 * /compactor delay [ticks]
 * /compactor now        compress all eligible idle chunks immediately
 * /compactor purge      drop the compressed cache (frees its RAM)
 * </pre>
 *
 * Operator-only (permission level 2).
 */
public final class CompactorCommands {

    private static final int MIN_DELAY = 0;
    /**
     * 72,000 ticks / 20 = 3,600 s. Brigadier enforces the 0..72,000 range when parsing, so
     * out-of-range input never reaches setDelay.
     */
    private static final int MAX_DELAY = 72_000; // 1 hour

    private CompactorCommands() {
    }

    /**
     * Builds the command tree once from the dispatcher carried by the event.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The permission check sits on the root literal, so a source below level 2 cannot run or
        // see any subcommand.
        dispatcher.register(Commands.literal("compactor")
                .requires(source -> source.hasPermission(2))

                .then(Commands.literal("help")
                        .executes(CompactorCommands::help))

                .then(Commands.literal("status")
                        .executes(CompactorCommands::status))

                .then(Commands.literal("on")
                        .executes(CompactorCommands::turnOn))

                .then(Commands.literal("off")
                        .executes(CompactorCommands::turnOff))

                .then(Commands.literal("delay")
                        .executes(CompactorCommands::reportDelay)
                        .then(Commands.argument("ticks", IntegerArgumentType.integer(MIN_DELAY, MAX_DELAY))
                                .executes(CompactorCommands::setDelay)))

                .then(Commands.literal("now")
                        .executes(CompactorCommands::compressNow))

                .then(Commands.literal("purge")
                        .executes(CompactorCommands::purge)));
    }

    private static int help(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // The false flag keeps each reply to the caller instead of broadcasting it to other
        // operators.
        source.sendSuccess(() -> Component.literal("/compactor status | on | off | delay [ticks] | now | purge"), false);
        source.sendSuccess(() -> Component.literal("  status  - show state and RAM savings"), false);
        source.sendSuccess(() -> Component.literal("  on/off  - toggle runtime compression"), false);
        source.sendSuccess(() -> Component.literal("  delay   - show or set the idle delay (20 ticks = 1s)"), false);
        source.sendSuccess(() -> Component.literal("  now     - compress all eligible idle chunks immediately"), false);
        source.sendSuccess(() -> Component.literal("  purge   - drop the compressed cache, freeing its RAM"), false);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        ChunkCompressionManager mgr = ChunkCompressionManager.getInstance();
        CommandSourceStack source = ctx.getSource();

        // Heap usage is sampled once here, so the heap line reflects the moment the command ran.
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        double mb = 1024.0 * 1024.0;

        long raw = mgr.getCacheRawBytes();
        long compressed = mgr.getCacheBytes();
        // Guards the division. An empty cache reports 0.0, and 3 MB raw over 1 MB compressed gives
        // 3.0x.
        double ratio = compressed > 0 ? (double) raw / compressed : 0.0;

        // Locale.ROOT fixes the decimal separator as a dot on any server locale. For example, 400
        // ticks prints "400 ticks (20.0s)".
        source.sendSuccess(() -> Component.literal("[DradaLor] "
                + (mgr.isEnabled() ? "ON" : "OFF") + " | delay " + mgr.getEffectiveDelay()
                + " ticks (" + String.format(Locale.ROOT, "%.1fs", mgr.getEffectiveDelay() / 20.0) + ")"), false);

        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "[DradaLor] Cache: %d chunks, %.2f MB compressed (%.2f MB raw, %.1fx ratio)",
                mgr.getCacheChunkCount(), compressed / mb, raw / mb, ratio)), false);

        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "[DradaLor] Stubbed: %d now, %d total | compressed %d total",
                mgr.getStubbedCount(), mgr.getTotalStubbed(), mgr.getTotalCompressed())), false);

        // getMax() may be undefined (-1), so never report less than what is in use
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "[DradaLor] Heap: %.1f MB used of %.1f MB max",
                heap.getUsed() / mb,
                Math.max(heap.getMax(), heap.getUsed()) / mb)), false);
        return 1;
    }

    private static int turnOn(CommandContext<CommandSourceStack> ctx) {
        // Only toggles the flag; nothing is compressed or restored here.
        ChunkCompressionManager.getInstance().setEnabled(true);
        ctx.getSource().sendSuccess(() -> Component.literal("[DradaLor] Compression enabled"), false);
        return 1;
    }

    private static int turnOff(CommandContext<CommandSourceStack> ctx) {
        ChunkCompressionManager.getInstance().setEnabled(false);
        ctx.getSource().sendSuccess(() -> Component.literal("[DradaLor] Compression disabled"), false);
        return 1;
    }

    private static int reportDelay(CommandContext<CommandSourceStack> ctx) {
        ChunkCompressionManager mgr = ChunkCompressionManager.getInstance();
        // Reads getEffectiveDelay rather than the override value set by setDelay, so the reported
        // figure comes from the manager.
        ctx.getSource().sendSuccess(() -> Component.literal("[DradaLor] Delay: "
                + mgr.getEffectiveDelay() + " ticks (" + String.format(Locale.ROOT, "%.1fs", mgr.getEffectiveDelay() / 20.0) + ")"), false);
        return 1;
    }

    private static int setDelay(CommandContext<CommandSourceStack> ctx) {
        // Already bounded to 0..72,000 by the argument type, so no further range check is needed.
        int ticks = IntegerArgumentType.getInteger(ctx, "ticks");
        ChunkCompressionManager mgr = ChunkCompressionManager.getInstance();
        mgr.setDelayOverride(ticks);
        // Echoes the requested ticks rather than re-reading the manager. For example, 100 prints
        // "100 ticks (5.0s)".
        ctx.getSource().sendSuccess(() -> Component.literal("[DradaLor] Delay set to "
                + ticks + " ticks (" + String.format(Locale.ROOT, "%.1fs", ticks / 20.0) + ")"), false);
        return 1;
    }

    private static int compressNow(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        ChunkCompressionManager mgr = ChunkCompressionManager.getInstance();
        // Checked before scheduling so a disabled manager does no work. Returning 0 marks the
        // command as producing no result.
        if (!mgr.isEnabled()) {
            ctx.getSource().sendSuccess(() -> Component.literal("[DradaLor] Compression is OFF; run /compactor on first"), false);
            return 0;
        }

        // The compression and its reply run inside this task. The handler's return value of 1 only
        // means the work was queued, not how many chunks were compressed.
        server.execute(() -> {
            int done = mgr.compressAllIdleNow();
            ctx.getSource().sendSuccess(() -> Component.literal("[DradaLor] Compressed "
                    + done + " idle chunks"), false);
        });
        return 1;
    }

    private static int purge(CommandContext<CommandSourceStack> ctx) {
        // Runs whether compression is on or off. The returned byte count is shown in MB, e.g.
        // 5,242,880 bytes prints "5.00 MB freed".
        long freed = ChunkCompressionManager.getInstance().purgeCache();
        final double mb = 1024.0 * 1024.0;
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "[DradaLor] Cache purged (%.2f MB freed)", freed / mb)), false);
        return 1;
    }
}
