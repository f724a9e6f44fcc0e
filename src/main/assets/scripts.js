// Passes the text of the element with the given id to the page bridge, which fills the add panel's fields.
// 'article' collects every typed element of the article: kanji, kana, meanings and mixed kanji and kana.
function sendString(type, id) {
    if (type == 'article') {
        var article = document.getElementById(id);
        var kanjis = [], kanas = [], meanings = [], mixed = [];
        var spans = article.querySelectorAll('[name]');
        for (var i = 0; i < spans.length; i++) {
            var text = spans[i].textContent;
            switch (spans[i].getAttribute('name')) {
                case 'kanji': kanjis.push(text); break;
                case 'kana': kanas.push(text); break;
                case 'meaning': meanings.push(text); break;
                case 'mixed': mixed.push(text); break;
            }
        }
        app.setAllTFs(kanjis, kanas, meanings, mixed);
        return;
    }
    var text = document.getElementById(id).textContent;
    switch (type) {
        case 'kanji': app.setKanjiTF(text); break;
        case 'kana': app.setKanaTF(text); break;
        case 'meaning': app.setMeaningTF(text); break;
        case 'mixed': app.setKanjiKanaTFs(text); break;
    }
}
