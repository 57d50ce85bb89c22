// Stand-in for Minecraft's Commands: the server's dispatcher with the vanilla commands this host
// has (forceload add|remove, save-all, stop), and the running of one command line.
package net.minecraft.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Only add or remove of one column exists here; vanilla forceload also takes an area,
        // remove all and query.
        dispatcher.register(literal("forceload").requires(s -> s.hasPermission(2))
                .then(literal("add").then(columnPos(c -> forceload(c, true))))
                .then(literal("remove").then(columnPos(c -> forceload(c, false)))));
        dispatcher.register(literal("save-all").requires(s -> s.hasPermission(4)).executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Saving the game (this may take a moment!)"), true);
            c.getSource().getServer().saveAllChunks();
            c.getSource().sendSuccess(() -> Component.literal("Saved the game"), true);
            return 1;
        }));
        dispatcher.register(literal("stop").requires(s -> s.hasPermission(4)).executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            c.getSource().getServer().halt();
            return 1;
        }));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, Integer> columnPos(Command<CommandSourceStack> command) {
        // Plain integers only, where vanilla takes a column position that also allows relative
        // coordinates.
        IntegerArgumentType block = IntegerArgumentType.integer(-30_000_000, 30_000_000);
        return argument("x", block).then(argument("z", block).executes(command));
    }

    /** A level-31 ticket in the overworld on the chunk holding the given block column. */
    private static int forceload(CommandContext<CommandSourceStack> c, boolean add) {
        ChunkPos pos = new ChunkPos(IntegerArgumentType.getInteger(c, "x") >> 4, IntegerArgumentType.getInteger(c, "z") >> 4);
        // Always the overworld here, where vanilla uses the level of the command's source.
        ServerChunkCache chunks = c.getSource().getServer().overworld().getChunkSource();
        if (!(add ? chunks.addTicket(ServerChunkCache.FORCED, pos, 31) : chunks.removeTicket(ServerChunkCache.FORCED, pos, 31))) {
            c.getSource().sendFailure(Component.literal("Chunk " + pos + " in minecraft:overworld is " + (add ? "already" : "not")
                    + " marked for force loading"));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal((add ? "Marked chunk " : "Unmarked chunk ") + pos
                + " in minecraft:overworld " + (add ? "to be force loaded" : "for force loading")), true);
        return 1;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            // One line with the position in it; vanilla sends the message and its context as
            // separate lines.
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}
