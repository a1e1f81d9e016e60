// Stands in for the backend's stored lark (karaoke game) data: song labels and songs, teams and their members, game rooms with their stages, players, energies and scores, the quick-chat phrases, and the music-taste (CyroTix) shares of each user.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Held by BackendState (reset with it); LarkEndpoints reads and writes it under the state's lock. */
public final class LarkGames {
    /** The IM account the backend sends the game's messages from. */
    public static final String SYSTEM = "5";
    /** Seats of a team and of a room. */
    public static final int SEATS = 6;
    /** Players a room needs before its game starts. */
    public static final int MIN_PLAYERS = 2;
    /** Energy a player enters a room with; each failed stage costs one. */
    public static final int ENERGY = 2;
    /** Songs (stages) of one game at most. */
    public static final int STAGES = 5;

    public static final class Song {
        public final int audioId;
        public final String name;
        public final String artist;
        public String lyric;
        public String nextLyric;
        public String originUrl;

        Song(int audioId, String name, String artist) {
            this.audioId = audioId;
            this.name = name;
            this.artist = artist;
        }
    }

    public static final class Label {
        public final int labelId;
        public final String labelName;
        public final List<Song> songs = new ArrayList<>();

        Label(int labelId, String labelName) {
            this.labelId = labelId;
            this.labelName = labelName;
        }
    }

    public static final class Member {
        public final int userId;
        /** 1 the owner, 0 the others. */
        public int role;
        /** 1 ready, 0 not. */
        public int gameStatus;

        Member(int userId, int role, int gameStatus) {
            this.userId = userId;
            this.role = role;
            this.gameStatus = gameStatus;
        }
    }

    public static final class Team {
        public final String teamId;
        public final Label label;
        /** 0 in the lobby, 1 matching (waiting for a room). */
        public int teamStatus;
        /** In joining order. */
        public final Map<Integer, Member> members = new LinkedHashMap<>();
        /** The room of its last game, or null. */
        public String roomId;

        Team(String teamId, Label label) {
            this.teamId = teamId;
            this.label = label;
        }
    }

    public static final class Player {
        public final int userId;
        public final String teamId;
        public int energy = ENERGY;
        public int challengeTotal;
        public int passingTotal;
        public boolean left;

        Player(int userId, String teamId) {
            this.userId = userId;
            this.teamId = teamId;
        }
    }

    public static final class Room {
        public final String roomId;
        public final Label label;
        public final List<Song> songs = new ArrayList<>();
        /** 1 .. songs.size(). */
        public int stage = 1;
        /** Who won the vie of this stage, or 0. */
        public int singer;
        public boolean over;
        public final Map<Integer, Player> players = new LinkedHashMap<>();
        public final List<Integer> banned = new ArrayList<>();

        Room(String roomId, Label label) {
            this.roomId = roomId;
            this.label = label;
        }
    }

    /** A music-taste share: a homepage (type 1) or song list (type 2) link on NetEase (source 1) or QQ (source 2). */
    public static final class Share {
        public final int source;
        public final int type;
        public final String link;

        Share(int source, int type, String link) {
            this.source = source;
            this.type = type;
            this.link = link;
        }
    }

    private final Map<Integer, Label> labels = new LinkedHashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<Integer, List<Share>> shares = new LinkedHashMap<>();
    public final List<String> shortcuts = new ArrayList<>();
    private int nextId;

    synchronized void reset() {
        labels.clear();
        teams.clear();
        rooms.clear();
        shares.clear();
        shortcuts.clear();
        nextId = 1;
    }

    /** Adds a song to the label of that name (made on first use). */
    public synchronized Song addSong(String labelName, String name, String artist) {
        Label label = null;
        for (Label l : labels.values()) {
            if (l.labelName.equals(labelName)) {
                label = l;
            }
        }
        if (label == null) {
            label = new Label(nextId++, labelName);
            labels.put(label.labelId, label);
        }
        Song song = new Song(nextId++, name, artist);
        label.songs.add(song);
        return song;
    }

    /** A new team of its owner, singing the first label; the owner leaves any other team. */
    synchronized Team createTeam(int ownerId) {
        leaveAll(ownerId);
        Team team = new Team("team" + nextId++, labels.isEmpty() ? null : labels.values().iterator().next());
        team.members.put(ownerId, new Member(ownerId, 1, 1));
        teams.put(team.teamId, team);
        return team;
    }

    synchronized int teamCount() {
        return teams.size();
    }

    public synchronized Team team(String teamId) {
        return teams.get(teamId);
    }

    /** The team the user is in, or null. */
    public synchronized Team teamOf(int userId) {
        for (Team t : teams.values()) {
            if (t.members.containsKey(userId)) {
                return t;
            }
        }
        return null;
    }

    synchronized void leaveAll(int userId) {
        for (Team t : new ArrayList<>(teams.values())) {
            if (t.members.containsKey(userId)) {
                remove(t, userId);
            }
        }
    }

    /** Takes the user out; an owner hands the team to the next member, and the last one ends it. */
    synchronized void remove(Team team, int userId) {
        Member gone = team.members.remove(userId);
        if (team.members.isEmpty()) {
            teams.remove(team.teamId);
        } else if (gone != null && gone.role == 1) {
            Member next = team.members.values().iterator().next();
            next.role = 1;
            next.gameStatus = 1;
        }
    }

    /**
     * The room formed from the matching teams, oldest first, as many as fit in its seats, once
     * they hold enough players; null while they don't. The teams go back to their lobbies.
     */
    synchronized Room match() {
        List<Team> taken = new ArrayList<>();
        int seats = 0;
        for (Team t : teams.values()) {
            if (t.teamStatus == 1 && seats + t.members.size() <= SEATS) {
                taken.add(t);
                seats += t.members.size();
            }
        }
        if (seats < MIN_PLAYERS) {
            return null;
        }
        Label label = taken.get(0).label;
        Room room = new Room("larkroom" + nextId++, label);
        for (int i = 0; label != null && i < label.songs.size() && i < STAGES; i++) {
            room.songs.add(label.songs.get(i));
        }
        for (Team t : taken) {
            t.teamStatus = 0;
            t.roomId = room.roomId;
            for (Member m : t.members.values()) {
                m.gameStatus = m.role == 1 ? 1 : 0;
                room.players.put(m.userId, new Player(m.userId, t.teamId));
            }
        }
        rooms.put(room.roomId, room);
        return room;
    }

    public synchronized Room room(String roomId) {
        return rooms.get(roomId);
    }

    /** The user's music-taste shares of that type and source (0: any), oldest first. */
    public synchronized List<Share> shares(int userId, int type, int source) {
        List<Share> list = new ArrayList<>();
        for (Share s : shares.getOrDefault(userId, new ArrayList<>())) {
            if (s.type == type && (source == 0 || s.source == source)) {
                list.add(s);
            }
        }
        return list;
    }

    /** Adds a share; a homepage replaces the one of its source. */
    public synchronized Share share(int userId, int source, int type, String link) {
        List<Share> list = shares.computeIfAbsent(userId, k -> new ArrayList<>());
        if (type == 1) {
            list.removeIf(s -> s.type == 1 && s.source == source);
        }
        Share share = new Share(source, type, link);
        list.add(share);
        return share;
    }
}
