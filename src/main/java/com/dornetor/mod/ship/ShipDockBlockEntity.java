/*
 * Block entity for a ship dock platform, holding the dock's captain, chosen plan, ship id,
 * cosmetic choices, cannon stock, hull marks, recall timer and the state of its floating hologram
 * panel. Server code changes fields and then calls changed(), which marks the entity dirty, pushes
 * a block update and refreshes the registry's owner record. The update tag reuses saveAdditional
 * and adds the short-lived confirmation and recall remainder, and loadAdditional reads both disk
 * saves and client syncs. The plan's placement frame is derived from the anchors and cached once
 * the result is sure. On load, an empty server-side dock takes back any state kept aside for its
 * position and may restart a build on the next tick.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.client.mining.HoloOrbit;
import com.dornetor.mod.mining.HoloHost;
import com.dornetor.mod.mining.HoloPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Poste d'amarrage : la PLATEFORME porte l'état du navire et le choix de construction. */
public class ShipDockBlockEntity extends BlockEntity implements HoloHost{
    /**
     * A null owner means no captain; ownedBy then accepts any player.
     */
    UUID owner; String ownerName = "";
    /**
     * While marksEdited is false, hullMarks is not used and marks() falls back to the plan's hull.
     */
    String plan; UUID ship; String sail = "classique"; String flag = "classique"; String bow = "classique"; boolean cannons; final Set<BlockPos> hullMarks = new HashSet<>(); boolean marksEdited;
    int maxSize; boolean bought;
    /**
     * recallEnd is a wall-clock end time in ms from System.currentTimeMillis, with 0 meaning no
     * recall.
     */
    long recallEnd;          boolean recallStuck;
    /**
     * recallLeft and recallSeen are client-side: the remainder sent in the update tag and the
     * local Util.getMillis time it arrived.
     */
    private long recallLeft, recallSeen; private UUID panelUser; private int panelSide; private long panelActive;
    public int maxSize(){ return maxSize; } public boolean bought(){ return bought; }
    public boolean recalling(){ return recallEnd>0; }
    public boolean recallStuck(){ return recallStuck; }
    /**
     * Counts down on the local clock: with 30000 ms received and 12000 ms elapsed since, it
     * returns 18000; it never drops below 0.
     */
    public long recallLeftMs(){ return Math.max(0, recallLeft-(Util.getMillis()-recallSeen)); }
    /**
     * Rounds up to whole seconds, so 61500 ms gives "1 min 02 s" and 400 ms gives "1 s"; the max
     * keeps large negative input at "0 s".
     */
    public static String duration(long ms){ long s=Math.max(0,(ms+999)/1000);
        return s>=60 ? s/60+" min "+String.format("%02d",s%60)+" s" : s+" s"; }
    /**
     * Clamped to 0..3, so 5 is stored as 3 and -1 as 0.
     */
    public void setMaxSize(int v){ maxSize=Math.max(0, Math.min(3,v)); changed(); }
    public java.util.Set<BlockPos> marks(){
        if(marksEdited||plan==null) return hullMarks;
        ShipPlans.Plan p=ShipPlans.get(plan); return p==null?hullMarks:p.hull();
    }
    boolean toggleMark(BlockPos local){
        // On the first edit, the plan's hull is copied in so the toggle starts from what was
        // shown. With no plan, marks() returns hullMarks itself, which is already cleared, so
        // editing starts empty.
        if(!marksEdited){ hullMarks.clear(); hullMarks.addAll(marks()); marksEdited=true; }
        // add returns false when the mark exists, and the mark is then removed, so each call flips
        // one cell and returns whether it is now marked.
        boolean on=hullMarks.add(local.immutable());
        if(!on) hullMarks.remove(local);
        changed(); return on;
    }
    public String panelTab="sail"; public boolean panelComplete; public boolean panelCreative;
    public double cursorX=-1,cursorY=-1; public double shownX=-1,shownY=-1; public long cursorAt;
    private double[] panelAt; // panneau lâché à cet endroit du monde (x, y, z, lacet)
    public static final int CONFIRM_TICKS = 200; // 10 s pour confirmer une action au poste
    String confirm; UUID confirmBy; long confirmAt; private String confirmShown; private long confirmSeen;
    @Override public UUID panelUser(){ return panelUser; }
    public int panelSide(){ return panelSide; }
    public String owner(){ return ownerName; } public boolean ownedBy(java.util.UUID id){ return owner==null || owner.equals(id); } // poste sans capitaine : ouvert à tous
    @Override public void touchPanel(){ if(level!=null) panelActive=level.getGameTime(); }
    public Direction front(){ return getBlockState().getValue(HorizontalDirectionalBlock.FACING).getOpposite(); } // à l'opposé du FACING de la plateforme
    /**
     * Side 4 is the dropped panel. It follows the user's orbit on the client, faces the stored yaw
     * on the server, and sits beside the front like side 1 when no drop position is known.
     */
    public HoloPanel.Frame frameFor(int side){
        // panneau lâché (côté 4) : côté client, suivi par l'orbite de son utilisateur
        if(side==4 && panelAt!=null && level!=null && level.isClientSide && panelUser!=null)
            return HoloOrbit.frame(panelUser, new AABB(worldPosition), panelAt, 246);
        if(side==4 && panelAt!=null)
            return HoloPanel.frameFacing(new Vec3(panelAt[0],panelAt[1],panelAt[2]), (float)panelAt[3], 246);
        return HoloPanel.frameBeside(worldPosition, front(), 1, 1, 246, side==4?1:side);
    }
    /**
     * The position is cloned so later changes to the caller's array cannot move the panel.
     */
    void openPanelAt(ServerPlayer p, double[] at){ panelAt=at.clone(); openPanel(p, 4); }
    @Override public HoloPanel.Frame panelFrame(){ return panelUser==null?null:frameFor(panelSide); }
    @Override public String panelElementAt(double px,double py){ for(HoloPanel.El e:DockPanel.layout(this)) if(e.contains(px,py)) return e.id(); return null; }
    @Override public void echoCursor(double x,double y){ cursorX=x; cursorY=y; cursorAt=Util.getMillis(); }
    void openPanel(ServerPlayer p, int side){ panelUser=p.getUUID(); panelSide=side; touchPanel(); changed(); }
    void closePanel(){ panelUser=null; panelSide=0; changed(); }
    /**
     * Every 10 ticks the panel closes if its user is offline, in another level, more than 7 blocks
     * from the dock centre (squared distance over 49), or idle for more than 1200 ticks since the
     * last touchPanel.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ShipDockBlockEntity be){
        if(be.panelUser!=null && level.getGameTime()%10==0){ // on ferme si le joueur est parti, trop loin ou inactif depuis 1 min
            ServerPlayer p=level.getServer().getPlayerList().getPlayer(be.panelUser);
            double keep=7; // rayon de maintien du panneau
            if(p==null || p.level()!=level || p.distanceToSqr(Vec3.atCenterOf(pos))>keep*keep || level.getGameTime()-be.panelActive>1200L) be.closePanel();
        }
    }
    public ShipDockBlockEntity(BlockPos pos, BlockState state){ super(FoxBlocks.SHIP_DOCK_BE.get(), pos, state); }
    public String plan(){ return plan; }
    public boolean hasShip(){ return ship!=null; }
    public UUID shipId(){ return ship; }
    // occupation = tout état persistant du poste
    public boolean occupied(){ return owner!=null || plan!=null || ship!=null || cannonStock[0]+cannonStock[1]+cannonStock[2]>0; }
    /**
     * Client-side: confirmShown comes from the update tag, and only stays visible for 10 s of
     * local time after the last sync.
     */
    public String confirmPending(){ return confirmShown!=null && Util.getMillis()-confirmSeen<10000L ? confirmShown : null; } // confirmation reçue il y a moins de 10 s
    public String sail(){ return sail; }
    public String flag(){ return flag; }
    public String bow(){ return bow; }
    public boolean cannonsUnlocked(){ return cannons; }
    // ── canons : stock au poste + état reflété du navire (tiers 1..3) ──
    final int[] cannonStock = new int[3];  // tiers 1..3 (0..2)
    final int[] cannonsAboard = new int[3];
    /**
     * Tiers outside 1..3 return 0 instead of indexing out of range.
     */
    public int cannonStock(int tier){ return tier>=1&&tier<=3?cannonStock[tier-1]:0; }
    /** Slots canons d'un plan, triés par proximité au pivot (en Z), puis par Z, puis par X. */
    public static java.util.List<BlockPos> cannonSlots(ShipPlans.Plan p){
        java.util.List<BlockPos> l=new java.util.ArrayList<>(p.cannons().keySet());
        int pz=p.pivot().getZ();
        // Example with pivot Z 0: slots at (0,0,1), (1,0,-2) and (-1,0,2) have distances 1, 2 and
        // 2, so (0,0,1) comes first, and the tie goes to Z -2 before Z 2.
        l.sort(java.util.Comparator.comparingInt((BlockPos q)->Math.abs(q.getZ()-pz)).thenComparingInt(v->v.getZ()).thenComparingInt(v->v.getX()));
        return l;
    }
    public BlockPos slotWorld(ShipPlans.Plan p, BlockPos local){ DockFrames.Frame fr=frame(p); return ShipPlans.toWorld(fr.dock(), fr.facing(), local); }
    public static boolean slotFree(BlockState s){ return s.canBeReplaced(); } // vide ou remplaçable
    public int[] cannonsMounted(){ // canons posés sur les slots du plan ; navire sorti = état reflété
        // While the ship is out, the reflected counts are returned as a copy so callers cannot
        // change them. Otherwise the plan's slots in the world are scanned by tier.
        if(hasShip()) return cannonsAboard.clone(); int[] n=new int[3];
        ShipPlans.Plan p=plan==null?null:ShipPlans.get(plan); if(p==null||level==null) return n;
        for(BlockPos lp:p.cannons().keySet()){ int t=ShipCannonBlock.tierOf(level.getBlockState(slotWorld(p,lp))); if(t>0) n[t-1]++; }
        return n; }
    /**
     * Returns 0 when there is no plan, no level or the ship is out, since the slots are then not
     * at the dock.
     */
    public int cannonSlotsFree(){ ShipPlans.Plan p=plan==null?null:ShipPlans.get(plan); if(p==null||level==null||hasShip()) return 0; int n=0;
        for(BlockPos lp:p.cannons().keySet()) if(slotFree(level.getBlockState(slotWorld(p,lp)))) n++; return n; }
    int refundCannons(ShipEntity s){ // retire les canons du navire et les remet au stock du poste
        // Removal goes through the iterator so the ship's block map can shrink while it is being
        // walked.
        int n=0; java.util.Iterator<java.util.Map.Entry<BlockPos,BlockState>> it=s.blocks.entrySet().iterator();
        while(it.hasNext()){ int t=ShipCannonBlock.tierOf(it.next().getValue()); if(t==0) continue; cannonStock[t-1]++; n++; it.remove(); }
        // Everything aboard has just been removed, so the reflected counts are reset to zero.
        java.util.Arrays.fill(cannonsAboard,0); changed(); return n; }
    void refreshAboard(){ // recompte les canons à bord du navire chargé
        // Works only on the server and only when the ship entity is loaded in this level;
        // otherwise the last reflected counts stay.
        if(ship==null||!(level instanceof ServerLevel sl)||!(sl.getEntity(ship) instanceof ShipEntity s)) return;
        int[] n=new int[3]; for(BlockState st:s.blocks.values()){ int t=ShipCannonBlock.tierOf(st); if(t>0) n[t-1]++; }
        // changed() runs only when a count differs, so an unchanged ship sends no block update.
        if(!java.util.Arrays.equals(n,cannonsAboard)){ System.arraycopy(n,0,cannonsAboard,0,3); changed(); } }
    List<ItemStack> drainCannons(){ // vide le stock en piles d'items par tier
        List<ItemStack> out=new ArrayList<>();
        // Each tier is split into full stacks: 40 in stock with a maximum stack of 16 gives 16, 16
        // and 8. The stock is zeroed here but changed() is not called.
        for(int t=1;t<=3;t++){ int n=cannonStock[t-1], max=ShipCannonBlock.item(t,1).getMaxStackSize();
            while(n>0){ int k=Math.min(max,n); out.add(ShipCannonBlock.item(t,k)); n-=k; } cannonStock[t-1]=0; } return out; }
    final java.util.List<BlockPos> anchors=new java.util.ArrayList<>();
    private DockFrames.Frame frameCache; private String frameFor; private Direction frameOut;
    public java.util.List<BlockPos> anchors(){ return anchors; }
    /**
     * New anchors drop both the cached frame and the remembered direction, so the next frame()
     * computes from scratch.
     */
    public void setAnchors(java.util.List<BlockPos> a){ anchors.clear(); anchors.addAll(a); frameCache=null; frameOut=null; changed(); }
    /** Repère du plan au poste : sans plan ni ancres, la plateforme et son FACING ; sinon calculé depuis les ancres, mis en cache quand il est sûr. */
    public DockFrames.Frame frame(ShipPlans.Plan plan){
        BlockState st=getBlockState();
        Direction def=st.hasProperty(HorizontalDirectionalBlock.FACING)?st.getValue(HorizontalDirectionalBlock.FACING):Direction.NORTH;
        DockFrames.Frame plain=new DockFrames.Frame(worldPosition, def);
        if(plan==null||anchors.isEmpty()||level==null) return plain;
        // The cache is keyed by plan id only; a different plan forces a new computation.
        if(frameCache!=null&&plan.id().equals(frameFor)) return frameCache;
        DockFrames.Result r=frameOut!=null ? DockFrames.computeWith(level, worldPosition, anchors, plan, frameOut)
            : DockFrames.compute(level, worldPosition, anchors, plan); // direction mémorisée si connue
        if(r==null) return plain;
        // Only a sure result is cached. An unsure one is returned but recomputed on the next call.
        if(r.sure()){ frameCache=r.frame(); frameFor=plan.id();
            // mémorise la direction côté serveur et la diffuse via changed()
            if(frameOut==null&&r.out()!=null&&!level.isClientSide){ frameOut=r.out(); changed(); } }
        return r.frame();
    }
    /**
     * Weak keys let unloaded entities be collected even if setRemoved is never reached.
     */
    static final Set<ShipDockBlockEntity> LOADED = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    @Override public void onLoad(){ super.onLoad(); if(level!=null&&!level.isClientSide){ LOADED.add(this); if(level instanceof ServerLevel sl){ DockRegistry.add(sl, worldPosition);
        if(!occupied()) restoreKept(sl); // poste vide : reprend l'état mis de côté, s'il y en a un
        DockRegistry.noteOwner(sl, this); } } }
    private void restoreKept(ServerLevel sl){
        // With no kept state for this position there is nothing to restore.
        CompoundTag t=DockRegistry.takeKept(sl, worldPosition); if(t==null) return;
        // Overriding the tag before loading keeps the platform's current size and anchors instead
        // of the saved ones; dropping FrameOut forces a fresh direction for the new anchors.
        if(maxSize>0) t.putInt("MaxSize", maxSize); // la taille max actuelle du poste l'emporte
        if(!anchors.isEmpty()){ t.putLongArray("Anchors", anchors.stream().mapToLong(BlockPos::asLong).toArray()); t.remove("FrameOut"); } // les ancres actuelles l'emportent ; le repère sera recalculé
        boolean rebuild=t.getBoolean("Rebuild");
        // loadAdditional replaces the fields from the kept tag, so the cache is cleared after it.
        loadAdditional(t, sl.registryAccess());
        frameCache=null; setChanged();
        System.out.println("[DorneTorMod/Postes] poste reposé en "+worldPosition.getX()+" "+worldPosition.getY()+" "+worldPosition.getZ()+" : tout est revenu ("
            +(ownerName.isEmpty()?"sans capitaine":ownerName)+", "+plan+(rebuild?", navire à reconstruire":"")+")");
        MinecraftServer server=sl.getServer();
        // The rebuild and the owner message are deferred one tick. They are skipped if the entity
        // was removed or moved to another level in the meantime.
        server.tell(new TickTask(server.getTickCount()+1, () -> { // au tick suivant
            if(isRemoved()||level!=sl) return;
            changed();
            ShipPlans.Plan p=plan==null?null:ShipPlans.get(plan);
            // A build starts only if no ship exists, and uses the plan without cannons, matching
            // the message that the cannons are in the reserve.
            if(rebuild&&p!=null&&ship==null){ DockFrames.Frame fr=frame(p); ShipBuilds.start(sl, fr.dock(), fr.facing(), p, p.withCannons(false)); } // reconstruction sans canons
            ServerPlayer o=owner==null?null:server.getPlayerList().getPlayer(owner);
            if(o!=null) o.displayClientMessage(Component.literal(rebuild?"§6Ton poste d'amarrage est revenu §7— ton navire s'y remonte, ses canons sont dans la réserve":"§6Ton poste d'amarrage est revenu §7— ton navire et son plan y sont toujours"), false);
        }));
    }
    @Override public void setRemoved(){ super.setRemoved(); LOADED.remove(this); }
    /**
     * With no plan the remembered direction no longer applies, so it and the cache are dropped
     * before saving.
     */
    void changed(){ if(plan==null&&frameOut!=null){ frameOut=null; frameCache=null; } setChanged(); // plus de plan ⇒ la direction mémorisée ne sert plus
        // Flag 3 sends the block update to clients, which triggers getUpdatePacket and thus
        // getUpdateTag.
        if(level!=null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3); if(level instanceof ServerLevel sl) DockRegistry.noteOwner(sl, this); }
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg){
        super.saveAdditional(tag, reg);
        if(owner!=null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
        if(plan!=null) tag.putString("Plan", plan);
        if(ship!=null) tag.putUUID("Ship", ship);
        tag.putString("Sail", sail); tag.putString("Flag", flag); tag.putString("Bow", bow); tag.putBoolean("Cannons", cannons); tag.putIntArray("CannonStock",cannonStock.clone()); tag.putIntArray("CannonsAboard",cannonsAboard.clone());
        if(maxSize>0) tag.putInt("MaxSize",maxSize); if(bought) tag.putBoolean("Bought",true);
        if(recallEnd>0) tag.putLong("RecallEnd", recallEnd);
        if(!anchors.isEmpty()) tag.putLongArray("Anchors", anchors.stream().mapToLong(BlockPos::asLong).toArray());
        if(frameOut!=null) tag.putString("FrameOut", frameOut.getName());
        // An empty list is still written when edited, and loading tests only for the key, so an
        // intentionally cleared hull stays cleared.
        if(marksEdited) tag.putLongArray("HullMarks", hullMarks.stream().mapToLong(BlockPos::asLong).toArray()); // seulement si modifiées (vide = coque rasée volontairement)
        if(panelUser!=null){ tag.putUUID("PanelUser",panelUser); tag.putInt("PanelSide",panelSide); }
        if(panelAt!=null){ ListTag l=new ListTag(); for(double d:panelAt) l.add(DoubleTag.valueOf(d)); tag.put("PanelAt", l); }
    }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg){
        super.loadAdditional(tag, reg);
        owner=tag.hasUUID("Owner")?tag.getUUID("Owner"):null;
        ownerName=tag.getString("OwnerName");
        plan=tag.contains("Plan")?tag.getString("Plan"):null;
        ship=tag.hasUUID("Ship")?tag.getUUID("Ship"):null;
        sail=tag.contains("Sail")?tag.getString("Sail"):"classique"; flag=tag.contains("Flag")?tag.getString("Flag"):"classique"; bow=tag.contains("Bow")?tag.getString("Bow"):"classique";
        cannons=tag.getBoolean("Cannons");
        { int[] cs=tag.getIntArray("CannonStock"), ca=tag.getIntArray("CannonsAboard"); for(int i=0;i<3;i++){ cannonStock[i]=i<cs.length?Math.max(0,cs[i]):0; cannonsAboard[i]=i<ca.length?Math.max(0,ca[i]):0; } }
        maxSize=tag.getInt("MaxSize"); bought=tag.getBoolean("Bought");
        recallEnd=tag.getLong("RecallEnd"); recallStuck=tag.getBoolean("RecallStuck");
        // Disk saves carry no RecallLeft, so it reads as 0 there; only update tags carry a
        // remainder.
        recallLeft=tag.getLong("RecallLeft"); recallSeen=Util.getMillis(); // reste du rappel, réancré sur l'horloge locale
        java.util.List<BlockPos> an=new java.util.ArrayList<>();
        for(long l:tag.getLongArray("Anchors")) an.add(BlockPos.of(l));
        // Anchors are replaced, and the cache dropped, only when the list really differs, so
        // repeated syncs keep the cached frame.
        if(!an.equals(anchors)){ anchors.clear(); anchors.addAll(an); frameCache=null; }
        Direction fo=tag.contains("FrameOut")?Direction.byName(tag.getString("FrameOut")):null;
        if(fo!=frameOut){ frameOut=fo; frameCache=null; } // direction changée ⇒ repère à recalculer
        hullMarks.clear(); marksEdited=tag.contains("HullMarks"); for(long l:tag.getLongArray("HullMarks")) hullMarks.add(BlockPos.of(l));
        { boolean was=panelUser!=null; int oldSide=panelSide; panelUser=tag.hasUUID("PanelUser")?tag.getUUID("PanelUser"):null; panelSide=tag.getInt("PanelSide");
            // A missing or malformed PanelAt leaves the previous drop position unchanged.
            if(tag.contains("PanelAt")){ ListTag l=tag.getList("PanelAt", 6); if(l.size()==4) panelAt=new double[]{l.getDouble(0), l.getDouble(1), l.getDouble(2), l.getDouble(3)}; }
            // horodate l'ouverture et la fermeture du panneau pour les animations
            if(!was&&panelUser!=null) panelOpenedAt=Util.getMillis();
            if(was&&panelUser==null){ panelClosedAt=Util.getMillis(); closedSide=oldSide; }
            // Read on every load, so a sync without a confirmation clears the one shown.
            confirmShown=tag.contains("Confirm")?tag.getString("Confirm"):null; confirmSeen=Util.getMillis(); }
    }
    // animation de fermeture : 300 ms après la fermeture
    public boolean panelClosing(){ return panelUser==null && panelClosedAt>=0 && Util.getMillis()-panelClosedAt<300; }
    public long panelOpenedAt=-1, panelClosedAt=-1; public int closedSide;
    public CompoundTag getUpdateTag(HolderLookup.Provider reg){
        // The update tag starts from the full save data, so clients receive the same fields as
        // disk.
        CompoundTag t=new CompoundTag(); saveAdditional(t, reg);
        // confirmation en attente, envoyée au client tant qu'elle est valable
        if(confirm!=null && level!=null && level.getGameTime()-confirmAt<=CONFIRM_TICKS) t.putString("Confirm", confirm);
        // recallEnd is wall-clock time, so the remainder in ms is sent instead; the client
        // re-anchors it on its own clock in loadAdditional.
        if(recallEnd>0){ t.putLong("RecallLeft", Math.max(0,recallEnd-System.currentTimeMillis())); // reste en ms au moment de l'envoi
            if(recallStuck) t.putBoolean("RecallStuck", true); }
        return t; }
    /**
     * The packet is built from getUpdateTag, so clients receive the confirmation and recall fields
     * that disk saves do not contain.
     */
    @Override public Packet<ClientGamePacketListener> getUpdatePacket(){ return ClientboundBlockEntityDataPacket.create(this); }
    public static final int STOCK_MAX=64;
}
