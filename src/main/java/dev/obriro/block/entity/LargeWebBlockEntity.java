/*
 * Stores one block's web as polyline strands and item spots, with every coordinate snapped to
 * 1/256 of a block and kept relative to the block position. Callers replace the web through set or
 * lone, use same to check for an unchanged web, and remove pieces with cut. Each change funnels
 * into changed, which recomputes the bounds, bumps the version, marks the entity dirty and, on the
 * server, pushes a block update. Strands live in the parallel lists types and lines, whose indices
 * must stay matched, and write and read must agree on the packed int layout used for saving and
 * client sync.
 */
package dev.obriro.block.entity;

import dev.obriro.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds a large web's strands and item spots, stored as quantized coordinates relative to the
 * block position.
 */
public final class LargeWebBlockEntity extends BlockEntity {

	/** Strand types. */
	public static final int FRAME = 0, RADIAL = 1, SPIRAL = 2, HUB = 3, GUY = 4;

	/** Fixed-point scale: coordinates are stored as whole 1/256ths of a block. */
	private static final float FIX = 256.0f;

	/** The kind of web held by the tile. */
	public enum Kind {
		LONE,
		SHEET,
		ORB
	}

	/** One strand: its type and a flat list of world-space x, y, z points. */
	public record Strand(int type, double[] points) {
	}

	private Kind kind = Kind.LONE;
	/**
	 * Entry i is the type of lines entry i; cut adds the same array object to every piece of a
	 * split strand.
	 */
	private final List<int[]> types = new ArrayList<>(); //single-element type arrays
	/**
	 * Each entry is a flat x, y, z sequence, block-relative and quantized; set stores only strands
	 * with at least two points.
	 */
	private final List<float[]> lines = new ArrayList<>();
	private float[] spots = new float[0];
	/**
	 * A unit horizontal direction: set normalizes it and falls back to (1, 0) for a near-zero
	 * vector.
	 */
	private float alongX = 1.0f, alongZ = 0.0f;
	private float centreX = 0.5f, centreY = 0.5f, centreZ = 0.5f;
	private float radius = 0.5f;
	private AABB bounds = new AABB(0, 0, 0, 1, 1, 1);
	/**
	 * Incremented on every change and every load, so a reader can detect a new web by comparing
	 * numbers.
	 */
	private int version;

	public LargeWebBlockEntity(final BlockPos pos, final BlockState state) {
		super(ModBlockEntities.LARGE_WEB, pos, state);
	}

	public Kind kind() {
		return kind;
	}

	public boolean hasStrands() {
		return !lines.isEmpty();
	}

	public int version() {
		return version;
	}

	public int strandCount() {
		return lines.size();
	}

	public int type(final int strand) {
		return types.get(strand)[0];
	}

	/**
	 * Returns the stored array itself, so writing into it alters the web without bumping the
	 * version.
	 */
	public float[] line(final int strand) {
		return lines.get(strand);
	}

	public float[] spots() {
		return spots;
	}

	public float alongX() {
		return alongX;
	}

	public float alongZ() {
		return alongZ;
	}

	public float centreX() {
		return centreX;
	}

	public float centreY() {
		return centreY;
	}

	public float centreZ() {
		return centreZ;
	}

	public float radius() {
		return radius;
	}

	/**
	 * The box around the block and its strands, padded by half a block, relative to the block
	 * position.
	 */
	public AABB bounds() {
		return bounds;
	}

	/**
	 * Replaces the web. Coordinates are quantized and stored relative to the block position;
	 * strands with fewer than two points are skipped.
	 */
	public void set(final Kind kind,
	                final List<Strand> strands,
	                final List<Vec3> spots,
	                final double alongX,
	                final double alongZ,
	                final Vec3 centre,
	                final double radius) {
		this.kind = kind;
		// World coordinates become block-relative before snapping: x 100.3 at block x 100 gives
		// 0.3 * 256 = 76.8, rounds to 77, and is stored as 0.30078125.
		this.centreX = quantize(centre.x - worldPosition.getX());
		this.centreY = quantize(centre.y - worldPosition.getY());
		this.centreZ = quantize(centre.z - worldPosition.getZ());
		// The radius is stored as given, not snapped.
		this.radius = (float) radius;

		types.clear();
		lines.clear();
		final double ox = worldPosition.getX();
		final double oy = worldPosition.getY();
		final double oz = worldPosition.getZ();
		for (final Strand strand : strands) {
			// Fewer than six values means fewer than two points.
			if (strand.points().length < 6) {
				continue; //a line needs an end
			}
			final float[] line = new float[strand.points().length];
			for (int i = 0; i < line.length; i += 3) {
				line[i] = quantize(strand.points()[i] - ox);
				line[i + 1] = quantize(strand.points()[i + 1] - oy);
				line[i + 2] = quantize(strand.points()[i + 2] - oz);
			}
			types.add(new int[]{ strand.type() });
			lines.add(line);
		}

		this.spots = new float[spots.size() * 3];
		for (int i = 0; i < spots.size(); i++) {
			this.spots[i * 3] = quantize(spots.get(i).x - ox);
			this.spots[i * 3 + 1] = quantize(spots.get(i).y - oy);
			this.spots[i * 3 + 2] = quantize(spots.get(i).z - oz);
		}

		// For example (3, 4) has length 5 and is stored as (0.6, 0.8).
		final double length = Math.sqrt(alongX * alongX + alongZ * alongZ);
		this.alongX = length < 1.0e-6 ? 1.0f : (float) (alongX / length);
		this.alongZ = length < 1.0e-6 ? 0.0f : (float) (alongZ / length);
		// Runs after the lists are filled so the new bounds cover the new strands.
		changed();
	}

	/**
	 * Whether the tile already holds this kind and exactly these strands, compared after
	 * quantization.
	 */
	public boolean same(final Kind kind, final List<Strand> strands) {
		if (this.kind != kind) {
			return false;
		}
		// Counts stored strands matched so far; short strands are skipped just as set skips them,
		// so input that set would store unchanged compares equal.
		int n = 0;
		final double ox = worldPosition.getX();
		final double oy = worldPosition.getY();
		final double oz = worldPosition.getZ();
		for (final Strand strand : strands) {
			if (strand.points().length < 6) {
				continue;
			}
			// More long incoming strands than stored ones, or a type mismatch, means the webs
			// differ.
			if (n >= lines.size() || types.get(n)[0] != strand.type()) {
				return false;
			}
			final float[] line = lines.get(n);
			if (line.length != strand.points().length) {
				return false;
			}
			for (int i = 0; i < line.length; i += 3) {
				// Exact float equality is reliable here because both sides pass through the same
				// quantize call.
				if (line[i] != quantize(strand.points()[i] - ox)
						|| line[i + 1] != quantize(strand.points()[i + 1] - oy)
						|| line[i + 2] != quantize(strand.points()[i + 2] - oz)) {
					return false;
				}
			}
			n++;
		}
		// Fewer incoming strands than stored ones also means the webs differ.
		return n == lines.size();
	}

	/**
	 * Lays a small flat web of eight radials and a spiral near the bottom of this block.
	 */
	public void lone() {
		final List<Strand> strands = new ArrayList<>();
		final double cx = worldPosition.getX() + 0.5;
		// The web lies flat, 0.03 above the block's floor.
		final double cy = worldPosition.getY() + 0.03;
		final double cz = worldPosition.getZ() + 0.5;
		final int radials = 8;
		for (int k = 0; k < radials; k++) {
			final double a = 2.0 * Math.PI * k / radials;
			// Each radial runs from radius 0.05 out to 0.46, at multiples of 45 degrees.
			strands.add(new Strand(RADIAL, new double[]{
				cx + Math.cos(a) * 0.05, cy, cz + Math.sin(a) * 0.05,
				cx + Math.cos(a) * 0.46, cy, cz + Math.sin(a) * 0.46
			}));
		}
		// The spiral advances one radial spacing per step: 20 steps make 2.5 turns, with the
		// radius growing linearly from 0.14 to 0.42 over 21 points.
		final int steps = radials * 5 / 2;
		final double[] spiral = new double[(steps + 1) * 3];
		for (int i = 0; i <= steps; i++) {
			final double a = 2.0 * Math.PI * i / radials;
			final double r = 0.14 + 0.28 * i / steps;
			spiral[i * 3] = cx + Math.cos(a) * r;
			spiral[i * 3 + 1] = cy;
			spiral[i * 3 + 2] = cz + Math.sin(a) * r;
		}
		// The single spot and the centre are both the web's middle, and radius 0.46 matches the
		// radial length; set then snaps everything and calls changed.
		strands.add(new Strand(SPIRAL, spiral));
		set(Kind.LONE, strands, List.of(new Vec3(cx, cy, cz)), 1.0, 0.0, new Vec3(cx, cy, cz), 0.46);
	}

	/**
	 * Removes the strand segments crossing the given cell (with a small margin), splitting
	 * strands around them. Returns false when no segment crossed the cell.
	 */
	public boolean cut(final BlockPos cell) {
		// The box is the cell in block-relative coordinates, grown by 0.01 on every side; the cell
		// equal to this block gives -0.01 to 1.01.
		final double x0 = cell.getX() - worldPosition.getX() - 0.01;
		final double y0 = cell.getY() - worldPosition.getY() - 0.01;
		final double z0 = cell.getZ() - worldPosition.getZ() - 0.01;
		final double x1 = x0 + 1.02;
		final double y1 = y0 + 1.02;
		final double z1 = z0 + 1.02;
		boolean any = false;
		final List<int[]> keptTypes = new ArrayList<>();
		final List<float[]> kept = new ArrayList<>();
		for (int s = 0; s < lines.size(); s++) {
			final float[] line = lines.get(s);
			int start = 0;
			final int points = line.length / 3;
			// Segment p joins point p to point p + 1; each crossing segment is dropped, and the
			// run of points since the last cut is saved as a piece.
			for (int p = 0; p < points - 1; p++) {
				if (crosses(line, p, x0, y0, z0, x1, y1, z1)) {
					any = true;
					// A piece needs at least one segment, so p equal to start would leave a lone
					// point, which is discarded.
					if (p > start) {
						keep(keptTypes, kept, types.get(s), line, start, p);
					}
					// The next piece starts at the far end of the removed segment.
					start = p + 1;
				}
			}
			// Start is still 0 only when no segment crossed, so the original array is kept as it
			// is.
			if (start == 0) {
				keptTypes.add(types.get(s));
				kept.add(line);
			} else if (start < points - 1) {
				keep(keptTypes, kept, types.get(s), line, start, points - 1);
			}
		}
		// Nothing crossed, so the lists are untouched and no update is sent.
		if (!any) {
			return false;
		}
		// The lists are replaced only after the loop, which reads types by the old indices.
		types.clear();
		types.addAll(keptTypes);
		lines.clear();
		lines.addAll(kept);
		changed();
		return true;
	}

	private static void keep(final List<int[]> types, final List<float[]> lines, final int[] type, final float[] line, final int from, final int to) {
		// Copies points from..to inclusive; the type array is shared, not copied.
		final float[] part = new float[(to - from + 1) * 3];
		System.arraycopy(line, from * 3, part, 0, part.length);
		types.add(type);
		lines.add(part);
	}

	/** Slab test of one segment against the box. */
	private static boolean crosses(final float[] line, final int p, final double x0, final double y0, final double z0, final double x1, final double y1, final double z1) {
		// A segment point is a + t * d with t in [0, 1]; each axis narrows [lo, hi] to where the
		// point lies between that axis's box planes, and an empty interval means a miss.
		final double ax = line[p * 3], ay = line[p * 3 + 1], az = line[p * 3 + 2];
		final double dx = line[p * 3 + 3] - ax;
		final double dy = line[p * 3 + 4] - ay;
		final double dz = line[p * 3 + 5] - az;
		double lo = 0.0, hi = 1.0;
		final double[] a = {ax, ay, az}, d = {dx, dy, dz}, min = {x0, y0, z0}, max = {x1, y1, z1};
		for (int axis = 0; axis < 3; axis++) {
			// A segment parallel to this axis's planes has no t limit and only needs its start
			// inside them; this also avoids dividing by zero.
			if (Math.abs(d[axis]) < 1.0e-9) {
				if (a[axis] < min[axis] || a[axis] > max[axis]) {
					return false;
				}
			} else {
				double t0 = (min[axis] - a[axis]) / d[axis];
				double t1 = (max[axis] - a[axis]) / d[axis];
				// Swapped when the direction is negative, so that t0 is the entry.
				if (t0 > t1) {
					final double t = t0;
					t0 = t1;
					t1 = t;
				}
				lo = Math.max(lo, t0);
				hi = Math.min(hi, t1);
				if (lo > hi) {
					return false;
				}
			}
		}
		return true;
	}

	/** Snaps a coordinate to the fixed-point grid used for storage. */
	private static float quantize(final double value) {
		// For example, 0.3 * 256 = 76.8 rounds to 77, giving 0.30078125.
		return Math.round(value * FIX) / FIX;
	}

	private void bound() {
		// Starts from the unit block, so the box always contains the block, even with no strands;
		// spots and the centre are not included.
		double x0 = 0, y0 = 0, z0 = 0, x1 = 1, y1 = 1, z1 = 1;
		for (final float[] line : lines) {
			for (int i = 0; i < line.length; i += 3) {
				x0 = Math.min(x0, line[i]);
				y0 = Math.min(y0, line[i + 1]);
				z0 = Math.min(z0, line[i + 2]);
				x1 = Math.max(x1, line[i]);
				y1 = Math.max(y1, line[i + 1]);
				z1 = Math.max(z1, line[i + 2]);
			}
		}
		// An empty web gives -0.5 to 1.5 on each axis.
		this.bounds = new AABB(x0 - 0.5, y0 - 0.5, z0 - 0.5, x1 + 0.5, y1 + 0.5, z1 + 0.5);
	}

	private void changed() {
		bound();
		version++;
		setChanged();
		// Client copies skip the send.
		if (level != null && !level.isClientSide) {
			//flag 2: send the update to clients
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
		}
	}

	private void write(final CompoundTag tag) {
		tag.putString("Kind", kind.name());
		// One header int per strand, plus its coordinate values.
		int size = 0;
		for (final float[] line : lines) {
			size += 1 + line.length;
		}
		final int[] packed = new int[size];
		int at = 0;
		for (int s = 0; s < lines.size(); s++) {
			final float[] line = lines.get(s);
			// The high 16 bits hold the type and the low 16 bits the point count: SPIRAL with 21
			// points packs to (2 << 16) | 21 = 131093.
			packed[at++] = (types.get(s)[0] << 16) | (line.length / 3);
			for (final float value : line) {
				// Stored values are whole multiples of 1/256, so rounding recovers the exact
				// integer.
				packed[at++] = Math.round(value * FIX);
			}
		}
		tag.putIntArray("Strands", packed);
		final int[] spotsPacked = new int[spots.length];
		for (int i = 0; i < spots.length; i++) {
			spotsPacked[i] = Math.round(spots[i] * FIX);
		}
		tag.putIntArray("Spots", spotsPacked);
		tag.putFloat("AlongX", alongX);
		tag.putFloat("AlongZ", alongZ);
		tag.putFloat("CentreX", centreX);
		tag.putFloat("CentreY", centreY);
		tag.putFloat("CentreZ", centreZ);
		tag.putFloat("Radius", radius);
	}

	private void read(final CompoundTag tag) {
		try {
			// A name that matches no constant falls back to LONE.
			kind = Kind.valueOf(tag.getString("Kind"));
		} catch (final IllegalArgumentException unknown) {
			kind = Kind.LONE;
		}
		types.clear();
		lines.clear();
		final int[] packed = tag.getIntArray("Strands");
		int at = 0;
		while (at < packed.length) {
			final int header = packed[at++];
			final int n = header & 0xFFFF;
			// A truncated tail stops parsing and keeps the strands read so far.
			if (at + n * 3 > packed.length) {
				break;
			}
			final float[] line = new float[n * 3];
			for (int i = 0; i < line.length; i++) {
				line[i] = packed[at++] / FIX;
			}
			// The unsigned shift returns the type without sign extension.
			types.add(new int[]{ header >>> 16 });
			lines.add(line);
		}
		final int[] spotsPacked = tag.getIntArray("Spots");
		spots = new float[spotsPacked.length];
		for (int i = 0; i < spotsPacked.length; i++) {
			spots[i] = spotsPacked[i] / FIX;
		}
		alongX = tag.contains("AlongX") ? tag.getFloat("AlongX") : 1.0f;
		// A missing AlongZ reads as 0, the same as the field's default.
		alongZ = tag.getFloat("AlongZ");
		centreX = tag.contains("CentreX") ? tag.getFloat("CentreX") : 0.5f;
		centreY = tag.contains("CentreY") ? tag.getFloat("CentreY") : 0.5f;
		centreZ = tag.contains("CentreZ") ? tag.getFloat("CentreZ") : 0.5f;
		radius = tag.contains("Radius") ? tag.getFloat("Radius") : 0.5f;
		// Bounds are not saved, so they are rebuilt here; the version bumps so readers notice the
		// reload, but nothing is marked dirty or resent.
		bound();
		version++;
	}

	@Override
	protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		read(tag);
	}

	@Override
	protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		write(tag);
	}

	@Override
	public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
		final CompoundTag tag = new CompoundTag();
		// Writes only the web data into a fresh tag, which the client loads back through read.
		write(tag);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		// The packet carries this entity's update tag; changed triggers it through
		// sendBlockUpdated.
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
