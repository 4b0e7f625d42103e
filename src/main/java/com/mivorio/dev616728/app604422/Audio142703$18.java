package com.mivorio.dev616728.app604422;

final class Audio142703$18 implements Runnable {
    final Audio142703 audio;
    final AudioItem audioItem;

    Audio142703$18(Audio142703 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio142703.access$5100(this.audio);
        Audio142703.access$5300(this.audio);
        this.audio.infoTitle = this.audioItem.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.audioItem.description;
        Audio142703.access$4900(this.audio);
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
