/*
 * Runs one table of the card game, with no game-server code: static helpers encode each card as
 * family*16+value and build the shuffled 108-card deck, and Partie holds the whole state of a
 * table. Callers drive it through the move methods jouer, choisir, piocher, garder, annonce and
 * contrer, each of which checks seat, phase and turn and returns false when it refuses. tick must
 * be called repeatedly with the current time to fire timeouts, bot moves and scheduled counters.
 * Every accepted move ends in avancer/debutTour, which passes the turn and resets the timers. etat
 * then renders the state as JSON for one viewer, hiding the other hands.
 */
package com.dornetor.mod.cartes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Le jeu de PAVILLONS : quatre familles (un 0 et deux fois chaque valeur de 1
 * à 12), plus quatre Roses des vents et quatre Krakens. Le premier qui vide sa
 * main gagne ; celui qui tombe à un seul pavillon doit annoncer « Dernier
 * pavillon ! », sinon on peut le contrer et il pioche deux cartes.
 *
 * Ce fichier est PUR : ni Minecraft ni serveur. La classe Partie tient l'état
 * d'une partie — pioche, mains, sens du courant, annonces — et toutes les
 * décisions du coup (jouer, piocher, garder, annoncer, contrer) y passent.
 */
public final class Pavillons {

    /**
     * Only static members and nested types, so this is never instantiated.
     */
    private Pavillons() {}

    // === Le paquet ===
    // Chaque carte : famille * 16 + valeur, les jokers à partir de 64.
    public static final int ABORDAGE = 10, ANCRE = 11, CONTRE = 12;
    /**
     * Jokers sit above the highest regular code, 3*16+12 = 60, so a single >= ROSE test separates
     * them.
     */
    public static final int ROSE = 64, KRAKEN = 65;
    public static final String[] FAMILLES = {"Corail", "Lagon", "Varech", "Doublon"};
    public static final int MAIN_DEPART = 7;

    public static boolean joker(int c) { return c >= ROSE; }
    /**
     * Family is the high bits and value the low four: 42 gives family 2 (Varech) and value 10
     * (Abordage). Jokers report family -1 and their own code as value, so a joker's value never
     * equals a regular 0 to 12.
     */
    public static int famille(int c) { return c >= ROSE ? -1 : c >> 4; }
    public static int valeur(int c) { return c >= ROSE ? c : c & 15; }

    /** => « le 7 Corail », « un Abordage Lagon », « le Kraken »... */
    public static String nom(int c) {
        // Jokers are handled first because famille returns -1 for them, which cannot index
        // FAMILLES.
        if (c == ROSE) return "une Rose des vents";
        if (c == KRAKEN) return "le Kraken";
        String f = FAMILLES[famille(c)];
        return switch (valeur(c)) {
            case ABORDAGE -> "un Abordage " + f;
            case ANCRE -> "une Ancre " + f;
            case CONTRE -> "un Contre-courant " + f;
            default -> "le " + valeur(c) + " " + f;
        };
    }

    /** Le paquet mélangé. */
    static List<Integer> paquet(Random r) {
        // Each family gets one 0 and two each of 1 to 12, 25 cards, so 100 regular cards plus
        // eight jokers make 108.
        List<Integer> l = new ArrayList<>();
        for (int f = 0; f < 4; f++) {
            l.add(f * 16);
            for (int v = 1; v <= 12; v++) { l.add(f * 16 + v); l.add(f * 16 + v); }
        }
        for (int i = 0; i < 4; i++) { l.add(ROSE); l.add(KRAKEN); }
        Collections.shuffle(l, r);
        return l;
    }

    // === L'état d'une partie ===

    enum Phase { JEU, CHOIX, FIN }

    /** Un siège autour de la table. id nul = un bot. */
    static final class Siege {
        UUID id; String nom;
        final List<Integer> main = new ArrayList<>();
        /** Annoncera « Dernier pavillon ! » en posant son avant-dernière carte. */
        boolean annonceArmee;
        /** « Dernier pavillon ! » est dit. */
        boolean annonce;
        /** Moment où la main est tombée à un pavillon sans annonce (0 = pas exposé). */
        long expose;
        /** Quand un bot viendra contrer ce siège (0 = rien prévu). */
        long contreBot;
        /**
         * Index of the bot seat whose counter is scheduled in contreBot; -1 when none.
         */
        int contreBotPar = -1;
        /** Quand ce bot exposé annoncera de lui-même (0 = rien prévu). */
        long annonceBot;
        /** Tours laissés filer d'affilée : à deux, tick signale le joueur. */
        int absences;

        Siege(UUID id, String nom) { this.id = id; this.nom = nom; }

        boolean bot() { return id == null; }

        /**
         * Clears exposure and every pending bot timer for this seat; used when the hand changes,
         * on an announcement, after a counter and at the end of the game.
         */
        void calme() { expose = 0; contreBot = 0; contreBotPar = -1; annonceBot = 0; }
    }

    /** Une partie en cours. */
    static final class Partie {
        final List<Siege> sieges = new ArrayList<>();
        final List<Integer> pioche = new ArrayList<>(), defausse = new ArrayList<>();
        final Random rnd = new Random();
        final Deque<String> journal = new ArrayDeque<>();

        Phase phase = Phase.JEU;
        /**
         * tour is the seat on turn, sens +1 or -1 for the direction, famille the family (0 to 3)
         * cards must now follow, aPiocher the penalty the player on turn owes (2 after an
         * Abordage, 4 after a Kraken, 0 otherwise).
         */
        int tour, sens = 1, famille, aPiocher;
        /** Index en main de la carte tout juste piochée et jouable (-1 = aucune). */
        int piochee = -1;
        int posees; // cartes posées depuis le début
        /**
         * Absolute times in ms: finTour ends the running timer, prochainBot is when a bot on turn
         * acts, finPartie when the end screen expires.
         */
        long finTour, prochainBot, finPartie;
        String gagnant = "";

        // --- Le dernier coup ---
        long seq;
        /**
         * The last move, for clients; coup bumps seq, so two identical moves in a row still
         * differ.
         */
        int coupSiege = -1, coupCarte = -1, coupNombre;
        String coupType = "";
        /**
         * Raised by log, coup, debutTour and jouer whenever shared state moves.
         */
        boolean change = true;
        /** Son à jouer (1 = une annonce, 2 = un contre). */
        int bruit;
        // --- Place du bouton d'annonce (0 à PLACES_BOUTON - 1) ---
        int placeBouton;

        Partie(List<Siege> joueurs) {
            sieges.addAll(joueurs);
            // Chosen before dealing, so the announce button starts at a random place among
            // PLACES_BOUTON.
            placeBouton = rnd.nextInt(PLACES_BOUTON);
            pioche.addAll(paquet(rnd));
            // Deals one card per seat per round for seven rounds, each taken from the end of the
            // deck.
            for (int k = 0; k < MAIN_DEPART; k++) for (Siege s : sieges) s.main.add(tirer());
            // Le pavillon d'ouverture : une vraie carte, ni un joker ni une carte à effet.
            int i = 0; while (i < pioche.size() && (joker(pioche.get(i)) || valeur(pioche.get(i)) > 9)) i++;
            // Scans from the front for the first card that is neither a joker nor above 9; if
            // there is none, the last card is taken, and famille is clamped to 0 in case that card
            // is a joker.
            int first = pioche.remove(Math.min(i, pioche.size() - 1));
            defausse.add(first); posees = 1;
            famille = Math.max(0, famille(first));
            // A random seat opens; debutTour then starts its 35 s timer.
            tour = rnd.nextInt(sieges.size());
            log("La partie commence : " + nom(first) + " est retourné, " + sieges.get(tour).nom + " ouvre.");
            debutTour(System.currentTimeMillis());
        }

        /**
         * The discard pile is never empty: the constructor puts one card there, and tirer always
         * leaves the top card in place.
         */
        int top() { return defausse.get(defausse.size() - 1); }
        Siege courant() { return sieges.get(tour); }

        /**
         * Keeps only the five most recent lines, dropping the oldest.
         */
        void log(String s) { journal.addLast(s); while (journal.size() > 5) journal.removeFirst(); change = true; }

        private int tirer() {
            // Only when the deck is empty and more than the top card lies discarded: the top card
            // stays, the rest becomes the new deck. With only the top card left, nothing can be
            // drawn and -1 is returned.
            if (pioche.isEmpty() && defausse.size() > 1) { // Reshuffle : la défausse redevient pioche
                int t = defausse.remove(defausse.size() - 1);
                pioche.addAll(defausse); defausse.clear(); defausse.add(t);
                Collections.shuffle(pioche, rnd);
            }
            return pioche.isEmpty() ? -1 : pioche.remove(pioche.size() - 1);
        }

        int donner(Siege s, int n) {
            int k = 0;
            // Stops at the first -1, so the count returned can be below n when both piles are
            // exhausted.
            for (int i = 0; i < n; i++) { int c = tirer(); if (c < 0) break; s.main.add(c); k++; }
            // Any card gained ends a previous announcement and any exposure, since the hand no
            // longer holds a single card.
            if (k > 0) { s.annonce = false; s.calme(); }
            return k;
        }

        // --- Les décisions ---

        boolean jouable(int c) {
            // While a penalty is owed, nothing is playable, so an Abordage or Kraken cannot be
            // answered and the player must draw.
            if (phase != Phase.JEU || aPiocher > 0) return false;
            if (joker(c)) return true;
            int t = top();
            // Matches on the current famille, which after a joker is the chosen family, or on
            // equal value with the top card; value matching is skipped when the top card is a
            // joker.
            return famille(c) == famille || !joker(t) && valeur(c) == valeur(t);
        }

        /** Les index des cartes jouables du siège, si c'est son tour. */
        List<Integer> jouables(int siege) {
            // Empty when it is not this seat's turn or the phase is not JEU.
            List<Integer> l = new ArrayList<>();
            if (siege == tour && phase == Phase.JEU) {
                List<Integer> m = sieges.get(siege).main;
                for (int i = 0; i < m.size(); i++) // après une pioche, seule la carte tirée peut être jouée
                    if ((piochee < 0 || i == piochee) && jouable(m.get(i))) l.add(i);
            }
            return l;
        }

        private int suivant(int pas) {
            int n = sieges.size();
            // Java's % keeps the sign, so n is added before the second modulo: with four seats,
            // tour 0, sens -1 and pas 2, (0-2)%4 = -2, then (-2+4)%4 = 2.
            return ((tour + sens * pas) % n + n) % n;
        }

        private void debutTour(long now) {
            piochee = -1;
            // A turn that owes a penalty gets only ABORDAGE_MS, after which tick draws for the
            // player; otherwise it gets TOUR_MS.
            finTour = now + (aPiocher > 0 ? ABORDAGE_MS : TOUR_MS);
            // A bot on turn waits 1.8 to 3 s before acting.
            prochainBot = now + 1800 + rnd.nextInt(1200);
            change = true;
        }

        private void avancer(int pas, long now) { tour = suivant(pas); debutTour(now); }

        private void coup(int siege, String type, int carte, int nombre) {
            seq++; coupSiege = siege; coupType = type; coupCarte = carte; coupNombre = nombre; change = true;
        }

        boolean jouer(int siege, int idx, int fam, long now) {
            // Refused when out of turn, outside JEU, with a bad index, or with any card other than
            // the one just drawn while piochee is set.
            if (siege != tour || phase != Phase.JEU) return false;
            Siege s = sieges.get(siege);
            if (idx < 0 || idx >= s.main.size() || piochee >= 0 && idx != piochee) return false;
            int c = s.main.get(idx);
            if (!jouable(c)) return false;
            s.main.remove(idx);
            defausse.add(c); posees++;
            s.absences = 0;
            coup(siege, "joue", c, 1);
            log(s.nom + " pose " + nom(c) + ".");
            // Plus qu'un pavillon : annonce prévue, sinon le joueur est exposé au contre.
            if (s.main.size() == 1) {
                // A seat armed beforehand announces at once and is never exposed.
                if (s.annonceArmee) { annoncer(s, false); }
                else exposer(siege, now);
            }
            // The arming only covers this one play.
            s.annonceArmee = false;
            // Emptying the hand ends the game before any card effect or change of turn.
            if (s.main.isEmpty()) { fin(s, now); return true; }

            // The penalty is assigned, not added, and is owed by whoever plays next.
            if (c == KRAKEN) aPiocher = 4;
            else if (!joker(c) && valeur(c) == ABORDAGE) aPiocher = 2;
            if (joker(c)) {
                if (fam < 0 || fam > 3) { // la famille sera choisie ensuite
                    // The turn is held in CHOIX with a fresh 35 s timer, and a bot on turn picks
                    // after 0.9 s; choisir later runs apres on the top card to move on.
                    phase = Phase.CHOIX; finTour = now + TOUR_MS; prochainBot = now + 900; piochee = -1;
                    change = true; return true;
                }
                // A family passed along with the play, as bots do, skips CHOIX.
                famille = fam; annonceFamille(s);
            } else famille = famille(c);
            apres(c, now);
            return true;
        }

        private void annonceFamille(Siege s) { log(s.nom + " demande du " + FAMILLES[famille] + "."); }

        /**
         * « Dernier pavillon ! » — par le joueur ou par un bot.
         * tard : annonce faite après coup, par un bot exposé.
         */
        private void annoncer(Siege s, boolean tard) {
            // Announcing ends exposure and cancels any pending bot counter.
            s.calme();
            s.annonce = true; bruit = 1;
            log(s.nom + " annonce « " + ANNONCE + " »" + (tard ? ", de justesse." : ""));
        }

        /** La main tombe à un pavillon sans annonce : la table peut contrer. */
        private void exposer(int siege, long now) {
            Siege s = sieges.get(siege);
            // Si personne n'est encore contrable, le bouton change de place.
            if (!contrable(siege)) placeBouton = (placeBouton + 1 + rnd.nextInt(5)) % PLACES_BOUTON;
            s.calme();
            s.annonce = false;
            s.expose = now;
            // Certains bots viennent contrer de 2,5 à 5,5 s plus tard ; le plus rapide l'emporte.
            for (int i = 0; i < sieges.size(); i++) {
                // Each other bot takes part with probability 0.75.
                if (i == siege || !sieges.get(i).bot() || rnd.nextFloat() >= .75f) continue;
                long quand = now + 2500 + rnd.nextInt(3000);
                // Only the earliest time and its bot are kept, so at most one counter is scheduled
                // per exposed seat.
                if (s.contreBot == 0 || quand < s.contreBot) { s.contreBot = quand; s.contreBotPar = i; }
            }
            // Un bot exposé annonce parfois seul, 0,5 à 2,5 s après.
            if (s.bot() && rnd.nextFloat() < .4f) s.annonceBot = now + 500 + rnd.nextInt(2000);
        }

        private void apres(int c, long now) {
            int v = valeur(c);
            // An Ancre moves two seats; with two seats suivant(2) is the current seat, so the same
            // player plays again.
            if (!joker(c) && v == ANCRE) { log(sieges.get(suivant(1)).nom + " passe son tour."); avancer(2, now); }
            else if (!joker(c) && v == CONTRE) {
                // The direction flips before advancing, so the step goes the new way.
                sens = -sens; log("Le courant tourne.");
                avancer(sieges.size() == 2 ? 2 : 1, now); // à deux, un contre-courant est une ancre déguisée
            } else avancer(1, now);
        }

        boolean choisir(int siege, int fam, long now) {
            // Only the seat on turn, in CHOIX, with a family from 0 to 3.
            if (siege != tour || phase != Phase.CHOIX || fam < 0 || fam > 3) return false;
            famille = fam; phase = Phase.JEU;
            sieges.get(siege).absences = 0;
            annonceFamille(sieges.get(siege));
            // top() is the joker just played, so apres advances by one seat.
            apres(top(), now);
            return true;
        }

        boolean piocher(int siege, long now) {
            // Refused once a card has been drawn this turn; then only jouer or garder remain.
            if (siege != tour || phase != Phase.JEU || piochee >= 0) return false;
            Siege s = sieges.get(siege);
            s.absences = 0; s.annonceArmee = false;
            if (aPiocher > 0) {
                // The penalty is paid and the turn passes; n can be smaller when the piles run
                // out.
                int n = donner(s, aPiocher);
                coup(siege, "pioche", -1, n);
                log(s.nom + " pioche " + n + " carte" + (n > 1 ? "s" : "") + " et passe son tour.");
                aPiocher = 0; avancer(1, now); return true;
            }
            int got = donner(s, 1);
            coup(siege, "pioche", -1, got);
            // On peut jouer la carte tout juste tirée : elle est en main, on la marque.
            if (got == 1 && jouable(s.main.get(s.main.size() - 1))) {
                // donner appends to the end, so the new card has the last index; the player now
                // has 10 s to play or keep it.
                piochee = s.main.size() - 1;
                finTour = now + PIOCHEE_MS;
                prochainBot = now + 1200 + rnd.nextInt(800);
                log(s.nom + " pioche une carte.");
            } else { log(s.nom + " pioche une carte et passe."); avancer(1, now); }
            return true;
        }

        boolean garder(int siege, long now) {
            // Only after a playable draw; ends the turn with the card kept.
            if (siege != tour || phase != Phase.JEU || piochee < 0) return false;
            log(sieges.get(siege).nom + " garde sa carte.");
            avancer(1, now);
            return true;
        }

        boolean annonce(int siege) {
            if (!peutAnnoncer(siege)) return false;
            annoncer(sieges.get(siege), false);
            return true;
        }

        /** Le siège peut annoncer : exposé, avec un seul pavillon en main. */
        boolean peutAnnoncer(int siege) {
            if (phase == Phase.FIN || siege < 0 || siege >= sieges.size()) return false;
            Siege s = sieges.get(siege);
            return s.expose > 0 && s.main.size() == 1;
        }

        /** Un autre siège est-il exposé au contre ? */
        boolean contrable(int par) {
            // par is the asking seat and is skipped so nobody counters themselves; exposure counts
            // only while the hand still holds one card.
            if (phase == Phase.FIN) return false;
            for (int i = 0; i < sieges.size(); i++)
                if (i != par && sieges.get(i).expose > 0 && sieges.get(i).main.size() == 1) return true;
            return false;
        }

        /** Contre les sièges exposés : deux pavillons de pénalité chacun. */
        boolean contrer(int par) {
            if (phase == Phase.FIN || par < 0 || par >= sieges.size()) return false;
            boolean ok = false;
            for (int i = 0; i < sieges.size(); i++) {
                Siege s = sieges.get(i);
                // Any seat may counter, whatever its own state.
                if (i == par || s.expose == 0 || s.main.size() != 1) continue;
                int n = donner(s, 2);
                // donner clears exposure only when it drew something; this call also covers an
                // empty deck, so the seat cannot be countered twice.
                s.calme();
                coup(i, "pioche", -1, n);
                log(sieges.get(par).nom + " contre " + s.nom + " : pas de « " + ANNONCE + " », +" + n + ".");
                ok = true;
            }
            if (ok) bruit = 2;
            return ok;
        }

        private void fin(Siege s, long now) {
            // The winner is stored by name, and finPartie gives the end screen 12 s.
            phase = Phase.FIN; gagnant = s.nom; finPartie = now + FIN_MS;
            for (Siege o : sieges) o.calme();
            log(s.nom + " a vidé sa main : victoire !");
        }

        /**
         * Avance la partie. Renvoie l'index du joueur qui a laissé filer deux
         * tours d'affilée, -1 sinon.
         */
        int tick(long now) {
            if (phase == Phase.FIN) return -1;
            // Scheduled announcements and bot counters fire first, for every seat, whether or not
            // it is on turn.
            for (int i = 0; i < sieges.size(); i++) {
                Siege o = sieges.get(i);
                if (o.expose == 0) continue;
                if (o.main.size() != 1) o.calme(); // sa main a changé entre-temps
                else if (o.annonceBot > 0 && now >= o.annonceBot && o.bot()) annoncer(o, true);
                else if (o.contreBot > 0 && now >= o.contreBot && o.contreBotPar >= 0 && sieges.get(o.contreBotPar).bot())
                    contrer(o.contreBotPar);
            }
            Siege s = courant();
            // While a penalty is owed, only the 1.3 s timer matters, for bots and humans alike,
            // because the draw is automatic.
            if (phase == Phase.JEU && aPiocher > 0) {
                if (now >= finTour) { int abs = s.absences; piocher(tour, now); s.absences = abs; } // l'auto-pioche ne compte pas comme une présence
                return -1;
            }
            // A bot on turn acts once prochainBot has passed.
            if (s.bot()) { if (now >= prochainBot) bot(now); return -1; }
            if (now < finTour) return -1;
            // Every move method resets absences to zero, so the incremented count is saved here
            // and restored after the forced move. Example: absences is 1, the timer runs out
            // again, abs becomes 2, and the seat index is returned.
            int abs = s.absences + 1, idx = tour;
            // On a timeout, the family is picked for the player, a drawn card is kept, or a card
            // is drawn.
            if (phase == Phase.CHOIX) choisir(tour, meilleureFamille(s), now);
            else if (piochee >= 0) garder(tour, now);
            else piocher(tour, now);
            s.absences = abs;
            return abs >= 2 ? idx : -1;
        }

        // --- L'intelligence artificielle ---

        int meilleureFamille(Siege s) {
            // Counts regular cards per family; jokers are ignored.
            int[] n = new int[4];
            for (int c : s.main) if (!joker(c)) n[famille(c)]++;
            // Starts from a random family and replaces it only when another has strictly more:
            // counts {2,3,3,0} keep family 2 when the start is 2, but end at 1 when the start is
            // 0. An all-joker hand gets a random family.
            int best = rnd.nextInt(4);
            for (int f = 0; f < 4; f++) if (n[f] > n[best]) best = f;
            return best;
        }

        private void bot(long now) {
            Siege s = courant();
            if (phase == Phase.CHOIX) { choisir(tour, meilleureFamille(s), now); return; }
            List<Integer> ok = jouables(tour);
            // With nothing playable, the bot keeps a drawn card or draws.
            if (ok.isEmpty()) { if (piochee >= 0) garder(tour, now); else piocher(tour, now); return; }
            // nextCards is the hand size of the next seat in the current direction.
            int pref = meilleureFamille(s), nextCards = sieges.get(suivant(1)).main.size();
            int best = -1; double bestScore = -1e9;
            for (int i : ok) {
                int c = s.main.get(i);
                double sc = rnd.nextDouble(); // un peu d'humanité
                if (joker(c)) sc -= s.main.size() <= 2 ? 0 : 6; // le joker est gardé pour la fin
                else {
                    if (famille(c) == pref) sc += 2;
                    if (valeur(c) > 9) sc += nextCards <= 3 ? 5 : -1; // on attaque si le suivant est près de finir
                }
                // Highest score wins: a joker in a five-card hand scores between -6 and -5, and a
                // preferred-family card between 2 and 3. A preferred-family action card scores
                // between 1 and 2, or between 7 and 8 when the next seat holds three cards or
                // fewer.
                if (sc > bestScore) { bestScore = sc; best = i; }
            }
            // 88 % des bots annoncent eux-mêmes au dernier pavillon.
            if (s.main.size() == 2 && rnd.nextFloat() < .88f) s.annonceArmee = true;
            // A joker is played with the preferred family, so a bot's own play never enters CHOIX.
            int c = s.main.get(best);
            jouer(tour, best, joker(c) ? pref : -1, now);
        }

        // --- L'image partagée ---

        int indexOf(UUID id) {
            // Bots have a null id, so equals is called on the given id, which must not be null;
            // etat checks this before calling.
            for (int i = 0; i < sieges.size(); i++) if (id.equals(sieges.get(i).id)) return i;
            return -1;
        }

        JsonObject etat(UUID viewer, long now) {
            JsonObject o = new JsonObject();
            // A null or unseated viewer gets only public data: no hand and no options.
            int me = viewer == null ? -1 : indexOf(viewer);
            o.addProperty("ph", phase == Phase.JEU ? "jeu" : phase == Phase.CHOIX ? "choix" : "fin");
            JsonArray seats = new JsonArray();
            for (int i = 0; i < sieges.size(); i++) {
                Siege s = sieges.get(i);
                JsonObject j = new JsonObject();
                j.addProperty("n", s.nom);
                j.addProperty("u", s.id == null ? "" : s.id.toString()); // vide = un bot
                j.addProperty("c", s.main.size());
                // The announce flag is only shown while the seat holds a single card.
                if (s.main.size() == 1 && s.annonce) j.addProperty("annonce", true);
                if (s.expose > 0 && s.main.size() == 1 && phase != Phase.FIN) j.addProperty("expose", true);
                seats.add(j);
            }
            o.add("seats", seats);
            o.addProperty("moi", me);
            o.addProperty("tour", tour);
            o.addProperty("sens", sens);
            o.addProperty("fam", famille);
            o.addProperty("pend", aPiocher);
            o.addProperty("top", top());
            JsonArray pile = new JsonArray();
            // Only the last six discards are sent.
            for (int i = Math.max(0, defausse.size() - 6); i < defausse.size(); i++) pile.add(defausse.get(i));
            o.add("pile", pile);
            o.addProperty("posees", posees);
            o.addProperty("pioche", pioche.size());
            // Remaining time on the running timer, never negative.
            o.addProperty("reste", Math.max(0L, (phase == Phase.FIN ? finPartie : finTour) - now));
            // The full length of that timer, so a client can show progress as reste/total.
            o.addProperty("total", phase == Phase.FIN ? FIN_MS
                    : piochee >= 0 ? PIOCHEE_MS : phase == Phase.JEU && aPiocher > 0 ? ABORDAGE_MS : TOUR_MS);
            o.addProperty("gagnant", gagnant);
            if (me >= 0) { // ma main, pour moi seul
                JsonArray main = new JsonArray(); for (int c : sieges.get(me).main) main.add(c);
                o.add("main", main);
                JsonArray ok = new JsonArray(); for (int i : jouables(me)) ok.add(i);
                o.add("ok", ok);
                o.addProperty("piochee", me == tour ? piochee : -1); // la carte fraîche, jouable à la suite
                o.addProperty("ann", peutAnnoncer(me));
                o.addProperty("contrer", contrable(me));
                o.addProperty("bp", placeBouton);
            }
            JsonArray log = new JsonArray(); for (String l : journal) log.add(l);
            o.add("log", log);
            // The last move, whose seq lets clients detect a new one.
            JsonObject coup = new JsonObject();
            coup.addProperty("seq", seq);
            coup.addProperty("s", coupSiege);
            coup.addProperty("t", coupType);
            coup.addProperty("c", coupCarte);
            coup.addProperty("n", coupNombre);
            o.add("coup", coup);
            return o;
        }
    }

    // === Réglages ===

    public static final int PLACES_BOUTON = 6;

    /**
     * Turn length; also the timer for choosing a family.
     */
    static final long TOUR_MS = 35_000;
    /**
     * Time to play or keep a card just drawn.
     */
    static final long PIOCHEE_MS = 10_000;
    /**
     * How long a finished game stays in FIN; finPartie is set to now plus this.
     */
    static final long FIN_MS = 12_000;
    /**
     * Delay before an owed penalty is drawn automatically.
     */
    static final long ABORDAGE_MS = 1_300;
    public static final String ANNONCE = "Dernier pavillon !";
    static final String[] MATELOTS = {"Bosco", "La Vigie", "Le Mousse", "Vieux Loup", "Cambuse",
            "Barbe-Grise", "Calfat", "Gabier"};

}
